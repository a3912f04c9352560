/*
 * JAXB adapter that stores a Locale as its language tag.
 */
package de.obvovan.tools.marshaller;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocaleAdapter extends XmlAdapter<String, Locale> {

    @Override
    public String marshal(final Locale locale) throws Exception {
        return locale.toLanguageTag();
    }

    @Override
    public Locale unmarshal(final String localeString) throws Exception {
        Locale locale = Locale.forLanguageTag(localeString);
        // Tags without a country read as null: "en-US" yields a Locale, but "en" yields null
        // because its getCountry() is empty.
        if((locale.getCountry() != null)
           && (!"".equals(locale.getCountry()))) {
            return Locale.forLanguageTag(localeString);
        }
        return null;
    }

}
