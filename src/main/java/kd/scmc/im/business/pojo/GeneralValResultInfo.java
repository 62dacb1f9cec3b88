/*
 * Holds one validation outcome as a message string and a validity flag. A new instance starts
 * valid with an empty message, and setErrValResult switches it to invalid.
 */
package kd.scmc.im.business.pojo;

import kd.sdk.annotation.SdkDeprecated;

public class GeneralValResultInfo{

	private String valResult;
    private Boolean isVaild;

	@SdkDeprecated
    public String getValResult() {
		return valResult;
	}

	public void setValResult(String valResult) {
		this.valResult = valResult;
	}

	@SdkDeprecated
	public Boolean getIsVaild() {
		return isVaild;
	}

	public void setIsVaild(Boolean isVaild) {
		this.isVaild = isVaild;
	}
	public GeneralValResultInfo(){
        this.isVaild = Boolean.TRUE;
        this.valResult = "";
    }
	
	public GeneralValResultInfo(String valResult, Boolean isVaild){
		this.valResult = valResult;
		this.isVaild = isVaild;
	}

    /**
     * Stores the message and marks the result invalid in one call, so callers need not pair the
     * two setters.
     */
    public void setErrValResult(String errMsg){
        this.valResult = errMsg;
        this.isVaild = Boolean.FALSE;
    }
	
}
