/*
 * Plain holder for one bank row of ChooseBank: affiliation id, display name, link state and
 * checkbox state, each kept in a private field behind accessors.
 */
package com.lanmeza.moh_elwaer.gpay;

/**
 * One row of ChooseBank's list. linked is 0 (not linked), 1 (in process) or 2 (linked); selected
 * follows the row's checkbox.
 */
public class BankModle {

    private int affiliation_id;
    private String bankName;
    /**
     * A new row starts as not linked (0) and unselected until its setters are called.
     */
    private int linked = 0;
    private boolean selected = false;

    public int getAffiliation_id() {
        return affiliation_id;
    }

    public void setAffiliation_id(int affiliation_id) {
        this.affiliation_id = affiliation_id;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public int getLinked() {
        return linked;
    }

    public void setLinked(int linked) {
        this.linked = linked;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
