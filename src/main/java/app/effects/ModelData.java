package app.effects;

import java.util.ArrayList;

public final class ModelData {
    public final int count;
    public final ArrayList itemsA;
    public final ArrayList itemsB;
    public final String nameA;
    public final ArrayList itemsC;
    public final String nameB;
    public final double[] valuesA;
    public final double[] valuesB;
    public final double[] valuesC;
    public final double scalar;

    /**
     * The lists and arrays are stored by reference without copies, and count is never checked
     * against their sizes.
     */
    public ModelData(int count,
              ArrayList itemsA,
              ArrayList itemsB,
              String nameA,
              ArrayList itemsC,
              String nameB,
              double[] valuesA,
              double[] valuesB,
              double[] valuesC,
              double scalar) {

        this.count = count;
        this.itemsA = itemsA;
        this.itemsB = itemsB;
        this.nameA = nameA;
        this.itemsC = itemsC;
        this.nameB = nameB;
        this.valuesA = valuesA;
        this.valuesB = valuesB;
        this.valuesC = valuesC;
        this.scalar = scalar;
    }

    /**
     * There is no getter for count or itemsA; read those public fields directly.
     */
    public ArrayList getItemsB() { return itemsB; }
    public ArrayList getItemsC() { return itemsC; }
    public String getNameA() { return nameA; }
    public double[] getValuesA() { return valuesA; }
    public String getNameB() { return nameB; }
    public double[] getValuesC() { return valuesC; }
    public double[] getValuesB() { return valuesB; }
    public double getScalar() { return scalar; }
}
