// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.machinegateway.types;

public class PQuality {

    public enum QualityEnum { NOT_SUPPORTED, BAD, UNCERTAIN, GOOD }

    private final QualityEnum qualityEnum;

    public PQuality(QualityEnum qualityEnum) {
        this.qualityEnum = qualityEnum;
    }

    public QualityEnum getQualityEnum() {
        return qualityEnum;
    }
}
