/*
 * Wraps the DER bytes of a key or an X.509 certificate in a Bouncy Castle PemObject and writes
 * them out as a base64 PEM text file. The constructor fixes the content once, and either write
 * overload can then be called to put it in a file. Each overload creates any missing parent
 * directories, streams the object through a PemWriter, and flushes it before closing.
 */
package com.calnemex.common.ssl;

import com.calnemex.common.util.Validate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

//this class generate the PEM files 
//Note the PEM file is base64 encoded, the binary file (.der) is just binary encoded

public class PemFile {

	private PemObject pemObject;

	public PemFile(Key key, String description) {
		// The description becomes the type label in the PEM BEGIN and END lines.
		this.pemObject = new PemObject(description, key.getEncoded());
	}

	public PemFile(X509Certificate x509Cert, String description) throws CertificateEncodingException {
		this.pemObject = new PemObject(description, x509Cert.getEncoded());
	}

	public void write(String pemFileName) throws FileNotFoundException, IOException {
		Validate.isNotEmpty(pemFileName, "PEM file-name must be set");
		File pemFile = new File(pemFileName);
		File parentPath = pemFile.getParentFile();
		// getParentFile is null for a bare name such as "key.pem", so no directories are made and
		// the file goes in the working directory.
		if ( parentPath != null && !parentPath.exists()) {
			parentPath.mkdirs();
		}
		PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(pemFile)));
		try {
			pemWriter.writeObject(this.pemObject);
			// Flushing here makes sure the buffered text is written out, because any error from
			// close below is ignored.
			pemWriter.flush();
		} finally {
			if ( pemWriter != null ) {
				try {
					pemWriter.close();
				} catch (IOException e) { /* IGNORED IO EXCEPTION - WE'RE QUITE DONE*/ }
			}
		}
	}

	/**
	 * Runs the same steps as the String overload, but checks the File for null rather than for an
	 * empty name.
	 */
	public void write(File pemFile) throws FileNotFoundException, IOException {
		Validate.isNotNull(pemFile, "PEM file must be set");
		File parentPath = pemFile.getParentFile();
		if ( parentPath != null && !parentPath.exists()) {
			parentPath.mkdirs();
		}
		PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(pemFile)));
		try {
			pemWriter.writeObject(this.pemObject);
			pemWriter.flush();
		} finally {
			if ( pemWriter != null ) {
				try {
					pemWriter.close();
				} catch (IOException e) { /* IGNORED IO EXCEPTION - WE'RE QUITE DONE*/ }
			}
		}
	}

}
