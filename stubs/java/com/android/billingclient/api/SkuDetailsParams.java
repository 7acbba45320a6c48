// Stand-in for Google Play Billing's product query parameters (billing service).
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final String type;
    private final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getType() {
        return type;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private String type;
        private List<String> skusList;

        private Builder() {
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        /**
         * No checks here: a null type or list is kept, while Play Billing's build throws for
         * either.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
