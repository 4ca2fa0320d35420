/*
 * Spring configuration that exposes EncryptUtil's StringEncryptor as the jasyptStringEncryptor
 * bean. The method is static, so Spring can call it without creating this class.
 */
package com.syvira.tac.framework.common.util;

import com.syvira.tac.common.util.EncryptUtil;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FrameworkSpringConfiguration {
	@Bean(name = "jasyptStringEncryptor")
	public static StringEncryptor stringEncryptor() {
		return EncryptUtil.stringEncryptor();
	}

}
