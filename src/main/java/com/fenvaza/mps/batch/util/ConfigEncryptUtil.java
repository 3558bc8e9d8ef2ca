/*
 * Encrypts and decrypts configuration strings with an AES key stored Base64-encoded in the file
 * named by the key.path setting, defaulting to conf/.key. generateKeyFile must run before anything
 * else; encrypt and decrypt each reread the key through loadKey on every call and exchange
 * ciphertext as Base64 text. Values wrapped as ENC(...) are recognised by isEncrypted and
 * unwrapped by decryptIfNeeded, while main exposes genkey, encrypt and decrypt as a command-line
 * tool.
 */
package com.fenvaza.mps.batch.util;

import com.fenvaza.mps.batch.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置加密工具类
 * 用于加密敏感配置信息
 */
public class ConfigEncryptUtil {

    private static final String ALGORITHM = "AES";
    /**
     * Naming only the algorithm leaves mode and padding to the provider's defaults, so ciphertext
     * must be decrypted with this same transformation.
     */
    private static final String TRANSFORMATION = "AES";
    
    // 从配置文件获取默认密钥文件名
    private static final String DEFAULT_KEY_FILE = ConfigManager.getString("key.path", "conf/.key");

    /**
     * 生成密钥文件
     */
    public static void generateKeyFile() throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
        // A 128-bit key is 16 bytes, which Base64 writes as 24 characters including padding.
        keyGen.init(128);
        SecretKey secretKey = keyGen.generateKey();

        String encodedKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());
        // Files.write with no options creates or truncates the file, so regenerating replaces the
        // old key and values encrypted under it can no longer be decrypted.
        Files.write(Paths.get(DEFAULT_KEY_FILE), encodedKey.getBytes());

        System.out.println("密钥文件已生成: " + DEFAULT_KEY_FILE);
        System.out.println("请妥善保管此文件，并设置适当的文件权限");
    }

    /**
     * 加密字符串
     */
    public static String encrypt(String plainText) throws Exception {
        SecretKey key = loadKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // getBytes here and new String in decrypt both use the platform default charset, so
        // non-ASCII text round-trips only when both runs share that default.
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes());
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    /**
     * 解密字符串
     */
    public static String decrypt(String encryptedText) throws Exception {
        SecretKey key = loadKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] decodedBytes = Base64.getDecoder().decode(encryptedText);
        byte[] decryptedBytes = cipher.doFinal(decodedBytes);
        return new String(decryptedBytes);
    }

    /**
     * 加载密钥
     */
    private static SecretKey loadKey() throws Exception {
        // A missing key file is reported as a checked Exception; decryptIfNeeded wraps it in a
        // RuntimeException.
        if (!Files.exists(Paths.get(DEFAULT_KEY_FILE))) {
            throw new Exception("密钥文件不存在: " + DEFAULT_KEY_FILE + "，请先生成密钥文件");
        }

        String encodedKey = new String(Files.readAllBytes(Paths.get(DEFAULT_KEY_FILE)));
        // The file must hold only the Base64 text: a trailing newline added by an editor makes the
        // basic decoder throw IllegalArgumentException.
        byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
        return new SecretKeySpec(decodedKey, ALGORITHM);
    }

    /**
     * 检查字符串是否已加密
     */
    public static boolean isEncrypted(String text) {
        // Null gives false; ENC(abc) gives true, while enc(abc) or ENC(abc) followed by a space
        // gives false.
        return text != null && text.startsWith("ENC(") && text.endsWith(")");
    }

    /**
     * 解密配置值
     */
    public static String decryptIfNeeded(String configValue) {
        if (isEncrypted(configValue)) {
            try {
                // Strips the four-character prefix ENC( and the final parenthesis, so ENC(xyz)
                // yields xyz.
                String encryptedText = configValue.substring(4, configValue.length() - 1);
                return decrypt(encryptedText);
            } catch (Exception e) {
                // Any key, decoding or cipher failure becomes unchecked, and the message carries
                // the whole ENC(...) value.
                throw new RuntimeException("解密配置失败: " + configValue, e);
            }
        }
        return configValue;
    }

    /**
     * 命令行工具主方法
     */
    public static void main(String[] args) throws Exception {
        // With no arguments only usage is printed and the key file is not touched.
        if (args.length == 0) {
            System.out.println("用法:");
            System.out.println("  生成密钥: java ConfigEncryptUtil genkey");
            System.out.println("  加密文本: java ConfigEncryptUtil encrypt <明文>");
            System.out.println("  解密文本: java ConfigEncryptUtil decrypt <密文>");
            return;
        }

        switch (args[0]) {
            case "genkey":
                generateKeyFile();
                break;
            case "encrypt":
                if (args.length < 2) {
                    System.out.println("请提供要加密的文本");
                    return;
                }
                // Only args[1] is encrypted, so text with spaces must be quoted as one argument;
                // the printed ENC(...) form matches what isEncrypted expects.
                String encrypted = encrypt(args[1]);
                System.out.println("加密结果: ENC(" + encrypted + ")");
                break;
            case "decrypt":
                if (args.length < 2) {
                    System.out.println("请提供要解密的文本");
                    return;
                }
                // decrypt takes the bare Base64 text, not the ENC(...) wrapper that the encrypt
                // command prints.
                String decrypted = decrypt(args[1]);
                System.out.println("解密结果: " + decrypted);
                break;
            default:
                System.out.println("未知命令: " + args[0]);
        }
    }
}
