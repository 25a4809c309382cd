/*
 * Decrypts an OpenPGP message with a secret key ring and a passphrase, then passes the plaintext
 * to an onLoad listener. decryptFile loads the ring and takes the first encrypted-data list in the
 * message. It picks the first public-key packet whose key ID the ring holds, unlocks that key with
 * the pass, unwraps compression if present and reads the literal data fully into memory before
 * checking integrity. Any exception in that chain is logged and reported through onError alone.
 * onDone runs after the try, so an exception it throws is not caught here.
 */
package com.example.exporttest

import java.io.ByteArrayInputStream
import java.io.InputStream

import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory

/**
 * Opens an OpenPGP-encrypted file with the armoured secret key ring that the login handed over.
 */
class PgpHelper {

    fun decryptFile(encrypted: InputStream, key: InputStream, pass: CharArray, listener: onLoad) {
        val picture = try {
            val secretKeys = PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(key), BcKeyFingerprintCalculator())
            // generateSequence stops when nextObject returns null, so input with no encrypted-data
            // list makes first() throw and the call ends in onError.
            val encryptedData = generateSequence(BcPGPObjectFactory(PGPUtil.getDecoderStream(encrypted))::nextObject)
                .filterIsInstance<PGPEncryptedDataList>().first()
            // The first part of the file encrypted to a key of the ring, and that key
            val (data, secretKey) = encryptedData.encryptedDataObjects.asSequence()
                .filterIsInstance<PGPPublicKeyEncryptedData>()
                .map { it to secretKeys.getSecretKey(it.keyID) }
                .first { it.second != null }
            val privateKey = secretKey!!.extractPrivateKey(
                BcPBESecretKeyDecryptorBuilder(BcPGPDigestCalculatorProvider()).build(pass))

            var content = BcPGPObjectFactory(data.getDataStream(BcPublicKeyDataDecryptorFactory(privateKey))).nextObject()
            // Only one compression layer is unwrapped; anything but literal data after that fails
            // the cast below and goes to onError.
            if (content is PGPCompressedData) {
                content = BcPGPObjectFactory(content.dataStream).nextObject()
            }
            val bytes = (content as PGPLiteralData).inputStream.readBytes()
            // verify comes after readBytes because the integrity check needs the whole stream
            // read; a failed check discards the bytes.
            if (data.isIntegrityProtected && !data.verify()) {
                throw PGPException("integrity check failed")
            }
            bytes
        } catch (e: Exception) {
            log("decryptFile: $e")
            listener.onError()
            return
        }
        listener.onDone(ByteArrayInputStream(picture))
    }

    /**
     * Both callbacks run on the caller's thread before decryptFile returns, and exactly one of
     * them runs per call.
     */
    interface onLoad {
        fun onDone(fileInputStream: InputStream)
        fun onError()
    }
}
