package app.cardissue

/**
 * The workflow steps of the card issue in progress, as the last successful response listed them.
 */
object WorkflowStepStore {
    val steps: MutableList<String> = mutableListOf()

    val workflowSteps: MutableList<String>
        get() = steps

    fun clearSteps() {
        steps.clear()
    }

    fun saveSteps(newSteps: List<String>) {
        steps.addAll(newSteps)
    }
}
