/*
 * Holds the fields of a license token as immutable public values and converts them to and from an
 * XML document rooted at lksLicenseDetails. toXml writes every field except reserved as a child
 * element, with dates formatted by LksDateUtils. fromXml reads back only originalTokenKey,
 * licenseeName, activationId, isLks2Token, licenseExpirationDate and modality, and passes null for
 * the other object fields. A round trip through toXml and fromXml therefore loses company,
 * segment, the start date and both activation dates. Reader and XML parse errors are both reported
 * as a single license parse exception.
 */
package com.nordedex.iseek.license;

import com.nordedex.iseek.application.lks.LksDateUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.time.OffsetDateTime;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Data stored in a license token, with conversion to and from its XML form.
 */
public final class LicenseToken {
    public final OffsetDateTime licenseExpirationDate;
    public final OffsetDateTime licenseStartDate;

    public final String licenseeName;
    public final String companyName;
    public final String segment;
    public final String modality;
    public final boolean isLks2Token;
    public final String activationId;
    public final String originalTokenKey;
    public final String reserved;

    public final OffsetDateTime activationStartDate;
    public final OffsetDateTime activationExpirationDate;

    /**
     * The parameter order differs from the field order: token key, company, licensee, segment,
     * modality, flag, activation id, reserved, then license start and expiry, then activation
     * start and expiry.
     */
    public LicenseToken(String originalTokenKey, String companyName, String licenseeName, String segment, String modality,
                 boolean isLks2Token, String activationId, String reserved, OffsetDateTime licenseStartDate,
                 OffsetDateTime licenseExpirationDate, OffsetDateTime activationStartDate, OffsetDateTime activationExpirationDate) {
        this.originalTokenKey = originalTokenKey;
        this.companyName = companyName;
        this.licenseeName = licenseeName;
        this.segment = segment;
        this.modality = modality;
        this.isLks2Token = isLks2Token;
        this.activationId = activationId;
        this.reserved = reserved;
        this.licenseStartDate = licenseStartDate;
        this.licenseExpirationDate = licenseExpirationDate;
        this.activationStartDate = activationStartDate;
        this.activationExpirationDate = activationExpirationDate;
    }

    public String toXml() {
        Element licenseDetails = new Element("lksLicenseDetails");

        Utils.addChildElement(licenseDetails, "originalTokenKey", originalTokenKey);
        Utils.addChildElement(licenseDetails, "companyName", companyName);
        Utils.addChildElement(licenseDetails, "licenseeName", licenseeName);
        Utils.addChildElement(licenseDetails, "segment", segment);
        Utils.addChildElement(licenseDetails, "modality", modality);
        // Written as "true" or "false" so Boolean.parseBoolean in fromXml can read it back; a
        // missing element parses as false.
        Utils.addChildElement(licenseDetails, "isLks2Token", Boolean.toString(isLks2Token));
        Utils.addChildElement(licenseDetails, "activationId", activationId);
        Utils.addChildElement(licenseDetails, "licenseStartDate", LksDateUtils.format(licenseStartDate));
        Utils.addChildElement(licenseDetails, "licenseExpirationDate", LksDateUtils.format(licenseExpirationDate));
        Utils.addChildElement(licenseDetails, "activationStartDate", LksDateUtils.format(activationStartDate));
        Utils.addChildElement(licenseDetails, "activationExpirationDate", LksDateUtils.format(activationExpirationDate));

        Document document = new Document();
        document.setContent(licenseDetails);
        return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
    }

    public static LicenseToken fromXml(String decryptedLicenseToken) throws InvalidLicenseException {
        try {
            SAXBuilder builder = new SAXBuilder();
            // reject DOCTYPE declarations so that no external entities are resolved
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document licenseDetails = builder.build(new StringReader(decryptedLicenseToken));

            // The root element's name is not checked, so any root that carries the expected
            // children is accepted.
            Element element = licenseDetails.detachRootElement();

            // JDOM's getChildText returns null for a missing child, so absent elements become null
            // fields rather than errors.
            String originalTokenKey = element.getChildText("originalTokenKey");
            String licenseeName = element.getChildText("licenseeName");
            String activationID = element.getChildText("activationId");
            boolean isLks2Token = Boolean.parseBoolean(element.getChildText("isLks2Token"));

            // The expiry date is the only date read back; the start and activation dates go to the
            // constructor as null.
            OffsetDateTime licenseExpirationDate = LksDateUtils.parse(element.getChildText("licenseExpirationDate"));
            String modality = element.getChildText("modality");
            return new LicenseToken(originalTokenKey, null, licenseeName, null, modality, isLks2Token, activationID, null, null, licenseExpirationDate, null, null);
        } catch (IOException | JDOMException e) {
            throw new LicenseInformation.LicenseParseException();
        }
    }
}
