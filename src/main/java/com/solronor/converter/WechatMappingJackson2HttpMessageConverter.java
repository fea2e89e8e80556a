/*
 * Jackson serialization applied to message bodies declared as text/plain, so such requests and
 * responses are parsed and written as JSON.
 */
package com.solronor.converter;

import java.util.Collections;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * 继承springmvc的jackson的转换器，只支持text/plain类型
 *
 */
public class WechatMappingJackson2HttpMessageConverter extends MappingJackson2HttpMessageConverter {   
	   
    public WechatMappingJackson2HttpMessageConverter() {   
        // Replaces the inherited media type list, so this converter no longer claims
        // application/json.
        setSupportedMediaTypes(Collections.singletonList(MediaType.TEXT_PLAIN));   
    }   
}
