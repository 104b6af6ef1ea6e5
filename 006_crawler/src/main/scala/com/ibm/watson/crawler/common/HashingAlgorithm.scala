/*
 * Returns the SHA-256 digest of a string's UTF-8 bytes as hex.
 */
package com.ibm.watson.crawler.common

import java.security.MessageDigest
import java.math.BigInteger
import java.nio.charset.StandardCharsets

object HashingAlgorithm {
  private final val HashAlgorithm = "SHA-256"

  def hash(base:String) = try {
      val digestInstance = MessageDigest.getInstance(HashAlgorithm);
      val hash = digestInstance.digest(base.getBytes(StandardCharsets.UTF_8));
      // Signum 1 keeps it non-negative; %064x zero-pads to 64 hex characters.
      String.format("%064x", new BigInteger(1, hash));
  } catch {
      case e:Exception => throw new RuntimeException(e);
  }  
}
