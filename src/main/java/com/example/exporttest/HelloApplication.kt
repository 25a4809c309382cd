package com.example.exporttest

import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection

import javafx.application.Application

/**
 * Holds the lock socket for the whole process. The bound port marks a single running instance.
 */
var socket: ServerSocket? = null
fun netIsAvailable(): Boolean
{
    return try
    {
        val url = URL("https://www.netcheck.example")
        val conn: URLConnection = url.openConnection()
        conn.connect()
        conn.getInputStream().close()
        true
    }
    catch (e: MalformedURLException)
    {
        // Only the constant URL can raise this, so it is rethrown unchecked.
        throw RuntimeException(e)
    }
    catch (e: IOException)
    {
        false
    }
}

fun log(log: String)
{
    println(log)
}

private fun checkIfRunning()
{
    // BindException is an IOException, so its handler must come first. Exit code 1 means already
    // running, 2 means any other error.
    try
    {
        // Bind to the localhost adapter; a taken port means another instance is running
        socket = ServerSocket(1499, 0, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    }
    catch (e: BindException)
    {
        System.err.println("Already running.")
        System.exit(1)
    }
    catch (e: IOException)
    {
        System.err.println("Unexpected error.")
        e.printStackTrace()
        System.exit(2)
    }
}

fun main() {
    checkIfRunning()
    Application.launch(HelloApplication::class.java)
}
