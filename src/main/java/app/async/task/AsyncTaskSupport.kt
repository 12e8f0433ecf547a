package app.async.task

/** The name [DeferredAsyncTask] logs under. */
class AsyncTaskSupport
