// The library's start: does a point-of-sale app's part. It creates an invoice for AMOUNT CURRENCY (its
// arguments) through the sign-in stand-in, prints each status, cancels on a "cancel" line typed on standard
// input and ends after a terminal status.
package com.pelvinex.linkedpayment.example

import com.pelvinex.auth.SettingsAuthRetrofitBoundary
import com.pelvinex.linkedpayment.LinkedPaymentBoundary
import java.math.BigDecimal
import java.util.Currency
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val boundary = LinkedPaymentBoundary.create(SettingsAuthRetrofitBoundary())
    val statuses = boundary.createInvoice(BigDecimal(args[0]), Currency.getInstance(args[1]))
    thread(isDaemon = true) {
        generateSequence(::readLine).filter { it.trim() == "cancel" }.forEach { boundary.cancelInvoice() }
    }
    runBlocking {
        statuses.collect { status ->
            // Statuses without data are objects whose toString is only the class name and a hash.
            val text = status.toString()
            println(if (text.startsWith(status.javaClass.name + "@")) status.javaClass.simpleName else text)
        }
    }
    // OkHttp's threads would keep the JVM up for a minute more.
    exitProcess(0)
}
