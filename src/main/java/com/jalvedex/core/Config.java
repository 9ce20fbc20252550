package com.jalvedex.core;

/**
 * Payment settings. The addresses are placeholders that a run points at its own servers.
 */
public final class Config {

	public static String accessKey = "ACCESS_KEY_ID";
	public static String secretKey = "SECRET_KEY";
	public static String price = "1.00";
	public static String papayas = "100";
	public static String callerReferenceUrl = "http://social.example/payment/callerReference";
	public static String returnUrl = "http://social.example/payment/return";
	public static String pipelineUrl = "https://payments.example/cobranded-ui/actions/start";
	// The caller reference last fetched from callerReferenceUrl
	public static String callerReference = null;

	private Config() {
	}
}
