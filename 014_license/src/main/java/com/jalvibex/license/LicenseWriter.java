package com.jalvibex.license;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public final class LicenseWriter {

	private LicenseWriter() {
	}

	/**
	 * Writes the given license into the given output stream and signs the content
	 * based on the given key pair and signature. And then writes it to the given outputstream.
	 *
	 * @param license      the license
	 * @param outputStream the output stream
	 * @param keyPair      the key pair
	 * @param signature    the signature
	 * @throws IOException when IO error happens writing the license to the output stream
	 */
	public static void write(License license, OutputStream outputStream, KeyPair keyPair, Signature signature) throws IOException {
		List<String> licenseContent = LicenseGenerator.generate(license);
		List<String> signedLicenseContent = LicenseSigner.sign(licenseContent, keyPair, signature);
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
			for (String line : signedLicenseContent) {
				writer.write(line);
				writer.newLine();
			}
		}
	}

	/**
	 * Signs the content of the given license based on the given key pair and signature
	 * and writes it as a jar, containing the license file, to the given outputstream.
	 *
	 * @param license      the license
	 * @param outputStream the output stream
	 * @param keyPair      the key pair
	 * @param signature    the signature
	 * @throws IOException when IO error happens writing the license to the output stream
	 */
	public static void writeJar(License license, OutputStream outputStream, KeyPair keyPair, Signature signature) throws IOException {
		List<String> licenseContent = LicenseGenerator.generate(license);
		List<String> signedLicenseContent = LicenseSigner.sign(licenseContent, keyPair, signature);
		try (JarOutputStream jarOutputStream = new JarOutputStream(outputStream, createManifest())) {
			JarEntry entry = new JarEntry("flowable.license");
			entry.setTime(System.currentTimeMillis());
			jarOutputStream.putNextEntry(entry);

			String lineSeparator = System.getProperty("line.separator");
			for (String line : signedLicenseContent) {
				jarOutputStream.write(line.getBytes(StandardCharsets.UTF_8));
				jarOutputStream.write(lineSeparator.getBytes(StandardCharsets.UTF_8));
			}
			jarOutputStream.closeEntry();
		}
	}

	private static Manifest createManifest() {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		return manifest;
	}
}
