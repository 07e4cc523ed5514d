package it.sellatec.ellips.capi.core.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import it.sellatec.vol.exception.VolException;

/**
 * Localized texts of one dictionary: the UTF-8 properties file
 * /dictionaries/&lt;dictionaryName&gt;_&lt;language&gt;.properties of the classpath
 * (e.g. /dictionaries/reportDictionary_it.properties). A key missing from the dictionary gives
 * the key itself.
 */
public class MessageFactory {

    private static final String DICTIONARY_FOLDER = "/dictionaries/";

    private final LanguagesCode language;
    private final Properties dictionary = new Properties();

    public MessageFactory(LanguagesCode language, String dictionaryName) throws VolException {
        this.language = language == null ? LanguagesCode.IT : language;
        if (dictionaryName == null || dictionaryName.isEmpty())
            throw new VolException("Missing dictionary name");
        String resource = DICTIONARY_FOLDER + dictionaryName + "_" + this.language.getSuffix() + ".properties";
        InputStream in = MessageFactory.class.getResourceAsStream(resource);
        if (in == null)
            throw new VolException("Dictionary not found: " + resource);
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            dictionary.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            throw new VolException("Unable to read dictionary " + resource, e);
        }
    }

    public LanguagesCode getLanguage() {
        return language;
    }

    public String getMessage(ReportMessageEnum key) {
        return getMessage(key.name());
    }

    public String getMessage(ValidatorMessageEnum key) {
        return getMessage(key.name());
    }

    private String getMessage(String key) {
        return dictionary.getProperty(key, key);
    }
}
