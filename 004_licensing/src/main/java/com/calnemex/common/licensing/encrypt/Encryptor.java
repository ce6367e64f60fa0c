/*
 * Encrypts and decrypts byte arrays with a Tink AEAD primitive built from a keyset embedded as
 * JSON. The constructor registers the AEAD key types. Each encrypt or decrypt call first parses
 * the keyset into a static handle shared by all instances, then uses empty associated data.
 * Decryption therefore succeeds only for ciphertexts produced the same way with this keyset.
 */
package com.calnemex.common.licensing.encrypt;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.AeadFactory;
import com.calnemex.common.licensing.util.LicensingLogger;

import org.json.JSONObject;

public final class Encryptor {
	
    /**
     * Stays null until the first encrypt or decrypt call and is kept for the life of the class.
     */
    private static KeysetHandle handle;
    
    // Keyset (format: JSON).
    private final static String KEY_SET = "{\"primaryKeyId\": 1844537114,\"key\": [{\"keyData\": {\"typeUrl\": \"type.googleapis.com/google.crypto.tink.AesEaxKey\",\"keyMaterialType\": \"SYMMETRIC\",\"value\": \"<KEY_MATERIAL_PLACEHOLDER>\"},\"outputPrefixType\": \"TINK\",\"keyId\": 1844537114,\"status\": \"ENABLED\"}]}"; 
    
    
    /**
     * A registration failure is only logged, so construction itself never throws.
     */
    public Encryptor() {
    	try {
			AeadConfig.register();
		} catch (Throwable e) {
			LicensingLogger.log(e);
		}
    }
    
    /**
     * With the TINK output prefix, the ciphertext starts with the key id, followed by the
     * encrypted data and its authentication tag.
     */
    public byte[] encrypt(byte[] clear) throws Exception {
    	readKeysetHandle();
        // Get the primitive.
        Aead aead = AeadFactory.getPrimitive(handle);

        // Use the primitive to encrypt a plaintext.
        byte[] ciphertext = aead.encrypt(clear, new byte[0]);
        return ciphertext;
    }
    
    /**
     * Throws if the bytes were altered, were encrypted under a different key, or were encrypted
     * with non-empty associated data.
     */
    public byte[] decrypt(byte[] crypto) throws Exception {
    	readKeysetHandle();
        // Get the primitive.
        Aead aead = AeadFactory.getPrimitive(handle);

        // Use the primitive to decrypt a ciphertext.
        byte[] plaintext = aead.decrypt(crypto, new byte[0]);
        return plaintext;
    }
    
    private static void readKeysetHandle() throws Exception {
    	if(handle == null) {
	        // Read the key material from the embedded keyset.
	        JSONObject keysetObject = new JSONObject(KEY_SET);
	        handle = CleartextKeysetHandle.read(JsonKeysetReader.withJsonObject(keysetObject));
    	}
    }
}
