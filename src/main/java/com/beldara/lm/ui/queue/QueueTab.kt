/*
 * Enum of the three tabs the queue UI can select.
 */
package com.beldara.lm.ui.queue

enum class QueueTab { SONG, DONATION, IGNORED }
