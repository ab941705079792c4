/*
 * Checks whether an installed package is signed with a known certificate. It reads the package's
 * first signing certificate, parses it as X.509 and compares that certificate's signature bytes
 * with the embedded byte array. Any name lacking the expected substring, a package that is not
 * installed, or a certificate that cannot be parsed gives false.
 */
package com.belvivio.teltape.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SignatureVerifier {
  private static final byte[] expectedSignature = new byte[] { 29, -34, -10, 105, -49, 100, -32, -36, 123, 62, 52, -114,
      -92, 116, 63, 104, -56, 82, -2, -115, 6, 28, -36, -27, 73, 44, 18, -40, 108, -97, -127, 36, 72, -116, 86, 70,
      -44, 90, -32, -6, 39, 21, 104, -119, 42, -53, 86, 31, -72, -19, 38, -61, 94, -97, -112, -38, 22, -101, 75, -2,
      104, 106, -26, 97, -25, -120, -19, 24, 37, 117, 59, 11, -21, 18, -3, -48, 35, 104, 99, 3, -74, 80, 105, -101, 57,
      -77, 52, -43, 23, -119, 94, -58, -110, -33, 19, -4, -82, 112, 90, 25, 22, -125, 108, -19, 77, 108, -87, -55, 49,
      104, 40, -112, -28, 10, 2, -125, 10, 17, 90, 93, -52, 65, 33, 95, -63, -16, -93, -119, -107, -80, -67, -36, -60,
      119, 18, 116, 38, 18, -34, -65, 73, 1, 61, -17, 1, -76, 12, -60, -45, -100, 100, -27, 55, -38, 104, -26, 27, 52,
      19, 52, -28, -123, 77, 85, 31, -17, 115, -110, -80, 115, -51, 90, -92, 21, 123, -71, -85, 123, 111, 106, 4, -25,
      111, -121, -27, -67, -81, -20, -61, -10, -7, 58, 18, 32, 103, -25, 95, 47, 30, 101, -75, 21, 101, -25, -90, 77,
      -114, 124, -4, -74, 91, -91, 21, 106, -32, 123, -95, 29, -85, 51, -20, -54, 106, -119, 109, -75, -76, 116, 41,
      121, 122, 104, 36, -2, 24, 26, -82, 75, 44, -1, -116, 91, 58, 118, 28, -124, -33, 125, -41, -27, -68, -69, 82,
      -122, 105, 78 };

  // Checks that the installed package is signed with the expected certificate signature.
  public static boolean verifySignature(Context context, String packageName) {
    if (packageName == null)
      return false;
    // A substring test, so any package name containing this text goes on to the signature check.
    if (packageName.contains("com.belvivio.teltape")) {
      byte[] expectedSignature = SignatureVerifier.expectedSignature;
      try {
        // 64 is PackageManager.GET_SIGNATURES. Only the first entry is compared, so any other
        // signers are ignored.
        Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, 64).signatures;
        boolean matches = false;
        if (expectedSignature != null) {
          byte[] signature = signatures[0].toByteArray();
          matches = compareSignatures(signature, expectedSignature);
        }
        return matches;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    return false;

  }

  /**
   * signature1 is an encoded certificate and signature2 the expected bytes. The match uses the
   * certificate's signature field, not its whole encoding, and Arrays.equals needs equal length
   * and content.
   */
  private static boolean compareSignatures(byte[] signature1, byte[] signature2) {
    try {
      return Arrays.equals(signature2, ((X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(signature1))).getSignature());
    } catch (CertificateException cert) {

      cert.printStackTrace();
      return false;
    }
  }
}
