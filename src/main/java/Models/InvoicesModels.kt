/*
 * Holds one invoice record as mutable, nullable properties; the amounts and due date are strings,
 * not numbers.
 */
package Models

class InvoicesModels (
    var invoicesId: Int?,
    var invoicesNumber: String?,
    var invoicesDueDate: String?,
    var invoicesPaidAmount: String?,
    var invoicesTotalAmount: String?,
    var invoicesStatus: String?,
    var invoiceDownloadLinks: String?,
)
