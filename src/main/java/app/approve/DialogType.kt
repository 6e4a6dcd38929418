package app.approve

/**
 * Kind of message an AlertDialogFragment shows; it picks the icon above the title.
 */
enum class DialogType {
    SUCCESS,
    WARNING,
    ERROR
}
