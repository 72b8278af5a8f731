package com.renrador.apiclient.util;

import com.renrador.apiclient.exception.ApiClientException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下的属性文件
 */
public class Property {

    private final Properties properties = new Properties();

    /**
     * A file that is not on the classpath leaves the properties empty, so every key gives its
     * default.
     */
    public Property(String fileName) {
        try (InputStream in = Property.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            throw new ApiClientException("读取配置文件失败 " + fileName, e);
        }
    }

    public int getValueAsInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        return StringUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }
}
