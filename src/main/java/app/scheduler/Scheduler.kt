package app.scheduler

/** Where background tasks are scheduled. */
interface Scheduler
