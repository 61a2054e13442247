package via.rider.features.tutorial.model

/**
 * The tutorial tips the home screen can show, one per highlighted view.
 */
enum class TutorialId {
    SchedulerButton,
}
