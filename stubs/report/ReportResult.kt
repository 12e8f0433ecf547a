// Stand-in for a merged library result type (TaskCallback's handleResult branch): a report and a
// TaskCompletionSource-like sink for it.
package report

class ReportResult
