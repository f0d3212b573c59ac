/*
 * Holds the list of parameter descriptors being edited, together with a parallel list of flags,
 * one per descriptor and all false at the start, about whether that parameter's name is empty.
 * addParameterDescriptor grows both lists together. The setters replace each list on its own, so a
 * caller using them must keep the two lists the same length.
 */
package com.galtania.healthdiary.dataobject;

import java.util.ArrayList;
import java.util.Arrays;

public class DataForAdapterCategoryEditor {

    private ArrayList<ParameterDescriptor> parameterDescriptors;
    private ArrayList<Boolean> parameterNameEmptyFlag;

    public DataForAdapterCategoryEditor(ArrayList<ParameterDescriptor> parameterDescriptors) {
        // Keeps the caller's list itself rather than a copy, so changes made through either
        // reference show in both.
        this.parameterDescriptors = parameterDescriptors;

        parameterNameEmptyFlag = new ArrayList<>();
        for (int i = 0; i < parameterDescriptors.size(); i++) {
            parameterNameEmptyFlag.add(false);
        }
    }

    public DataForAdapterCategoryEditor(ParameterDescriptor[] parameterDescriptors) {
        // The array is copied into a resizable list, so descriptors can be added later.
        this.parameterDescriptors = new ArrayList<ParameterDescriptor>(Arrays.asList(parameterDescriptors));
        parameterNameEmptyFlag = new ArrayList<>();
        for (int i = 0; i < parameterDescriptors.length; i++) {
            parameterNameEmptyFlag.add(false);
        }
    }

    public ArrayList<ParameterDescriptor> getParameterDescriptors() {
        return parameterDescriptors;
    }

    public void addParameterDescriptor(ParameterDescriptor parameterDescriptor) {
        // Recreates the list if a setter left it null; the flag list grows in step, keeping index
        // i of both lists paired.
        if (parameterDescriptors == null) {
            parameterDescriptors = new ArrayList<ParameterDescriptor>();
        }
        parameterDescriptors.add(parameterDescriptor);

        parameterNameEmptyFlag.add(false);
    }

    public ParameterDescriptor[] getArrayParameterDescriptors() {
        // Returns a new array holding the current descriptors; later list changes do not affect
        // it.
        return parameterDescriptors.toArray(new ParameterDescriptor[parameterDescriptors.size()]);
    }

    public void setParameterDescriptors(ArrayList<ParameterDescriptor> parameterDescriptors) {
        this.parameterDescriptors = parameterDescriptors;
    }

    public ArrayList<Boolean> getParameterNameEmptyFlag() {
        return parameterNameEmptyFlag;
    }

    public void setParameterNameEmptyFlag(ArrayList<Boolean> parameterNameEmptyFlag) {
        this.parameterNameEmptyFlag = parameterNameEmptyFlag;
    }
}
