package app.scheduler

/** The app's one [Scheduler]. */
object SchedulerHolder : Scheduler
