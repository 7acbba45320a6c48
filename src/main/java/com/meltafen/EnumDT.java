/*
 * Holds the SDK's fixed numeric codes as enums whose index values are set explicitly instead of
 * depending on declaration order.
 */
package com.meltafen;

public class EnumDT {

    /**
     * The login types. index is the RegType stored with each user.
     */
    public enum ENUserType {
        Guest(0), UserLogin(1), Facebook(2);

        public int index;

        ENUserType(int index) {
            this.index = index;
        }
    }

    /**
     * The payment channels. index is sent to the platform as PayTypeId.
     */
    public enum ENPayTypeId {
        Googleplay(1), TokenApp(2);

        public int index;

        ENPayTypeId(int index) {
            this.index = index;
        }
    }
}
