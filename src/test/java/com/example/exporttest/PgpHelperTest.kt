/*
 * Checks that decryptFile reports a wrong pass, and input that is not OpenPGP, with a single
 * onError. The calls are collected in a plain list, which is enough because decryptFile calls its
 * listener before returning.
 */
package com.example.exporttest

import java.io.InputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PgpHelperTest {

    private fun decrypt(file: InputStream, pass: String): List<String> {
        val calls = mutableListOf<String>()
        PgpHelper().decryptFile(file, KEY.byteInputStream(), pass.toCharArray(), object : PgpHelper.onLoad {
            override fun onDone(fileInputStream: InputStream) { calls.add("done") }
            override fun onError() { calls.add("error") }
        })
        return calls
    }

    @Test
    fun `a wrong pass or a file that is not OpenPGP calls onError once`() {
        assertEquals(listOf("error"), decrypt(javaClass.getResourceAsStream("pic.bil")!!, "wrong"))
        assertEquals(listOf("error"), decrypt("not an OpenPGP file".byteInputStream(), PASS))
    }
}
