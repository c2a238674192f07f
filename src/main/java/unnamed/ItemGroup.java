/*
 * Bundles an item name and code with an array of LegLine entries copied from a Vector. The
 * constructor keeps only those three arguments and ignores the rest; the getters return the stored
 * values, the array by reference.
 */
package unnamed;

import java.util.Vector;

public final class ItemGroup {
    private String name;
    private String code;
    private LegLine[] legs;

    public ItemGroup(String firstText, String secondText, String thirdText, String itemName, String abrev, double firstValue, double secondValue, Vector tiers, String fourthText, String fifthText, String sixthText, String seventhText, String eighthText) {
        this.name = itemName;
        this.code = abrev;
        this.legs = new LegLine[tiers.size()];
        tiers.copyInto(this.legs);
    }

    public final String getName() {
        return this.name;
    }

    public final String getCode() {
        return this.code;
    }

    public final LegLine[] getEntries() {
        return this.legs;
    }
}
