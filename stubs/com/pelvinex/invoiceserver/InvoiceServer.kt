// Stand-in for the invoice server behind InvoiceApi, which can't be had here: a small HTTP server on this
// machine that keeps invoices in memory. It creates, shows and cancels invoices, and serves the payment link,
// which pays the invoice when a customer opens it (GET /pay/{id}, or /pay/{id}?amount=X for a part payment).
// Started on its own by main below, on the port of the setting invoiceserver.port (default 8080).
package com.pelvinex.invoiceserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class InvoiceServer(port: Int) {
    private class Invoice(val id: String, val merchantId: String, val number: String, val amount: BigDecimal, val currency: String) {
        var status = "CREATED"
        var paid: BigDecimal = BigDecimal.ZERO
        val history = mutableListOf("CREATE" to now())
    }

    // The server's default executor handles one exchange at a time, so the map needs no locking.
    private val invoices = mutableMapOf<String, Invoice>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    /** The port the server listens on, the one it was given or, for 0, the one it was handed. */
    val port: Int get() = server.address.port

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        when {
            path.size == 2 && path[0] == "pay" -> pay(exchange, path[1])
            path.size < 4 || path[0] != "v1" || path[1] != "merchants" || path[3] != "invoices" || (path.size == 4 && !post) ->
                exchange.send(404, "No such page")
            path.size == 4 -> create(exchange, path[2])
            else -> {
                val invoice = invoices[path[4]]?.takeIf { it.merchantId == path[2] }
                when {
                    invoice == null -> exchange.sendError(404, "INVOICE_NOT_FOUND")
                    path.size == 5 && !post -> exchange.send(200, invoice.toJson())
                    path.size == 6 && post && path[5] == "cancelation" -> cancel(exchange, invoice)
                    else -> exchange.send(404, "No such page")
                }
            }
        }
    }

    private fun create(exchange: HttpExchange, merchantId: String) {
        val request = runCatching { Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject }.getOrNull()
        val amount = request?.get("amount")?.jsonPrimitive?.content?.toBigDecimalOrNull()
        val currency = request?.get("currency")?.jsonPrimitive?.content
        if (amount == null || amount.signum() <= 0 || currency.isNullOrBlank()) {
            return exchange.sendError(400, "INVALID_INVOICE_DATA")
        }
        val invoice = Invoice(UUID.randomUUID().toString(), merchantId, "INV-%05d".format(invoices.size + 1), amount, currency)
        invoices[invoice.id] = invoice
        exchange.send(200, buildJsonObject {
            put("id", invoice.id)
            putJsonObject("invoiceInformation") { put("paymentLink", "http://localhost:$port/pay/${invoice.id}") }
        })
    }

    private fun cancel(exchange: HttpExchange, invoice: Invoice) {
        when (invoice.status) {
            "PAID" -> exchange.sendError(409, "INVOICE_PAID")
            "CANCELED" -> exchange.sendError(409, "INVOICE_CANCELED")
            else -> {
                invoice.status = "CANCELED"
                invoice.history += "CANCEL" to now()
                exchange.send(200, invoice.toJson())
            }
        }
    }

    private fun pay(exchange: HttpExchange, invoiceId: String) {
        val invoice = invoices[invoiceId] ?: return exchange.send(404, "No such invoice")
        if (invoice.status != "CREATED" && invoice.status != "PARTIAL") {
            return exchange.send(409, "Invoice ${invoice.number} is ${invoice.status}")
        }
        val amount = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("amount=") }
            ?.substringAfter('=')?.toBigDecimalOrNull() ?: (invoice.amount - invoice.paid)
        if (amount.signum() <= 0) return exchange.send(400, "Amount must be above zero")
        invoice.paid += amount
        invoice.status = if (invoice.paid >= invoice.amount) "PAID" else "PARTIAL"
        invoice.history += "PAYMENT" to now()
        exchange.send(200, "Paid $amount ${invoice.currency} for invoice ${invoice.number}: ${invoice.status}")
    }

    private fun Invoice.toJson() = buildJsonObject {
        put("id", id)
        put("status", status)
        putJsonObject("invoiceInformation") { put("invoiceNumber", number) }
        putJsonArray("invoiceHistory") {
            history.forEach { (event, date) -> addJsonObject { put("event", event); put("date", date) } }
        }
    }

    private fun HttpExchange.sendError(status: Int, reason: String) = send(status, buildJsonObject {
        putJsonObject("errorResponse") {
            put("status", status)
            put("message", reason.lowercase().replace('_', ' '))
            put("reason", reason)
        }
    })

    private fun HttpExchange.send(status: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", if (body is JsonObject) "application/json" else "text/plain; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    private companion object {
        // yyyy-MM-dd'T'HH:mm:ss'Z' in UTC, the form the library parses.
        fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }
}

fun main() {
    val server = InvoiceServer(System.getProperty("invoiceserver.port", "8080").toInt())
    server.start()
    println("Invoice server listening on http://localhost:${server.port}/")
}
