package com.syvira.tac.framework.common.dto;

import lombok.Data;

/**
 * Trust and key store settings of one endpoint, read by RestClient.setCertConfig.
 */
@Data
public class CertConfigDTO {

	private String endpoint;

	private String truststore;

	private String truststorePassword;

	private String keystore;

	private String keystorePassword;

	private String keystoreType;
}
