package com.calnemex.common.ssl;

import com.calnemex.common.util.Validate;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;

//this class can create binary private and public keys; the output is binary encoded
//the private key is written to outFile, the public key to outFile + ".pub"

public class JreKeyGenBin {

  

	public static void createKeys(String algo, int keySize, String outFile)

	throws Exception {

		Validate.isNotEmpty(algo);
		Validate.isPositive(keySize);
		Validate.isNotEmpty(outFile);

		java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance(algo);

		// The meaning of keySize depends on the algorithm; an unknown algorithm name makes
		// getInstance throw before any file is opened.
		kpg.initialize(keySize);

		KeyPair kp = kpg.generateKeyPair();

		OutputStream out = null;
		try {
			out = new FileOutputStream(outFile);
			writeBinary(out, kp.getPrivate());
			// Closed here because out is reassigned next; the finally block only closes whichever
			// stream out holds last.
			out.close();
			out = new FileOutputStream(outFile+".pub");
			writeBinary(out, kp.getPublic());
		} finally {
			if ( out!= null )
				out.close();
		}
	}

	private static void writeBinary(OutputStream out, Key key)
	throws IOException {
		// The raw encoded bytes are written with no header or length prefix.
		out.write(key.getEncoded());
	}
}
