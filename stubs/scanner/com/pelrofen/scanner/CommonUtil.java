// Stand-in for the scanner SDK's CommonUtil: the package / signing / key line shown when the licence is refused.
package com.pelrofen.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class CommonUtil {

    /** "package: <name> signature: <SHA-1 of the first signing certificate, or none> key: <appKey>". */
    public static String getPkgSigKeyLog(Context context, String appKey) {
        String pkg = context.getPackageName();
        StringBuilder sig = new StringBuilder();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                    sig.append(sig.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
            }
        } catch (Exception e) {
            sig.setLength(0);
        }
        return "package: " + pkg + " signature: " + (sig.length() > 0 ? sig : "none") + " key: " + appKey;
    }
}
