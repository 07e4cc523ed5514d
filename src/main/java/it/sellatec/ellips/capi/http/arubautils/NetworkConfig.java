package it.sellatec.ellips.capi.http.arubautils;

/**
 * Network settings for the connections a parser may open (none are needed today: certificates,
 * OCSP responses and CRLs are taken from the document).
 */
public class NetworkConfig {
}
