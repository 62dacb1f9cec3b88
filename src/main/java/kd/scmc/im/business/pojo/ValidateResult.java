/*
 * Holds a validation outcome as a validity flag, a list of messages and a single current message.
 * The single message mirrors either the latest text set or the first entry of a list that was
 * handed in. The string setters append to the list only when the text is not already there, so
 * those messages stay unique. The list setters replace the list outright. equals and hashCode
 * compare all three fields, which lets ValidateResultCollection skip merging a result whose
 * content is identical.
 */
package kd.scmc.im.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class ValidateResult{

    private List<String> valResults;
	private String valResult;
    private Boolean isVaild;

	@SdkDeprecated
    public String getValResult() {
		return valResult;
	}

	public void setValResult(String valResult) {
		this.valResult = valResult;
        // Duplicates are detected by string equality, so setting the same text twice leaves one
        // list entry while still updating the single message.
        if (!this.valResults.contains(valResult)) {
            this.valResults.add(valResult);
        }
	}

	public Boolean getIsVaild() {
		return isVaild;
	}

	public void setIsVaild(Boolean isVaild) {
		this.isVaild = isVaild;
	}

	public ValidateResult(){
        this.isVaild = Boolean.TRUE;
		this.valResult = "";
        this.valResults = new ArrayList<>(10);
    }
	
	public ValidateResult(String valResult, Boolean isVaild){
		this.valResult = valResult;
        this.valResults = new ArrayList<>(10);
        this.valResults.add(valResult);
		this.isVaild = isVaild;
	}
    
	/**
	 * The list must hold at least one entry, because get(0) on an empty list throws
	 * IndexOutOfBoundsException. The caller's list object is kept by reference, so later appends
	 * to it show up here.
	 */
	public ValidateResult(List<String> valResults, Boolean isVaild){
		this.valResults = valResults;
		this.valResult = this.valResults.get(0);
		this.isVaild = isVaild;
	}

    public void setErrValResult(String errMsg){
        this.valResult = errMsg;
        if (!this.valResults.contains(errMsg)) {
            this.valResults.add(errMsg);
        }
        this.isVaild = Boolean.FALSE;
    }

	public List<String> getValResults() {
		return valResults;
	}

	public void setValResults(List<String> valResults) {
		this.valResults = valResults;
		this.valResult = this.valResults.get(0);
	}

	/**
	 * Replaces the list rather than appending to it, so earlier messages are dropped. The same
	 * non-empty rule as the list constructor applies.
	 */
	public void setErrValResult(List<String> errMsgs){
        this.valResults = errMsgs;
        //单条结果取列表中的第一条
        this.valResult = this.valResults.get(0);
        this.isVaild = Boolean.FALSE;
    }

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((isVaild == null) ? 0 : isVaild.hashCode());
        result = prime * result + ((valResult == null) ? 0 : valResult.hashCode());
        result = prime * result + ((valResults == null) ? 0 : valResults.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ValidateResult other = (ValidateResult)obj;
        if (isVaild == null) {
            if (other.isVaild != null)
                return false;
        } else if (!isVaild.equals(other.isVaild))
            return false;
        if (valResult == null) {
            if (other.valResult != null)
                return false;
        } else if (!valResult.equals(other.valResult))
            return false;
        if (valResults == null) {
            if (other.valResults != null)
                return false;
        } else if (!valResults.equals(other.valResults))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ValidateResult [valResults=" + valResults + ", valResult=" + valResult + ", isVaild=" + isVaild + "]";
    }


	
}
