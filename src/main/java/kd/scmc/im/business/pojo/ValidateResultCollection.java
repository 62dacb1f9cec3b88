/*
 * Collects validation results keyed by bill id, one ValidateResult per id. addValidateInfo turns a
 * plain message into an error entry, and addValidateResult merges a whole result into the entry
 * with the same id. addAllValidateResults feeds each entry of another collection through
 * addValidateResult. An id that receives a new message ends up marked invalid. getValidateResult
 * returns a fresh valid result for ids never recorded.
 */
package kd.scmc.im.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class ValidateResultCollection{
    
    private Map<String, ValidateResult> validateInfo;
    
    public ValidateResultCollection() {
        this.validateInfo = new HashMap<>();
    }

    //校验结果为无效, 并增加错误信息
    public void addValidateInfo(String billId, String message){
        // Each message is stored with a trailing newline, and the duplicate check compares against
        // that suffixed form. For example, adding "qty" twice stores "qty\n" once. Passing the
        // same list back to setErrValResult keeps the first message as the single message and sets
        // the flag to invalid.
        ValidateResult result = this.validateInfo.get(billId);
        List<String> messages = null;
        StringBuilder sbf = new StringBuilder();
        if (result == null) {
            messages = new ArrayList<>();
            result = new ValidateResult();
            sbf.append(message);
            sbf.append('\n');
            messages.add(sbf.toString());
            result.setErrValResult(messages);
            this.validateInfo.put(billId, result);
        } else {
            messages = result.getValResults();
            if (messages == null) {
                messages = new ArrayList<>();
                sbf.append(message);
                sbf.append('\n');
                messages.add(sbf.toString());
                result.setErrValResult(messages);
                this.validateInfo.put(billId, result);
            } else if (!messages.contains(message + '\n')) {
                sbf.append(message);
                sbf.append('\n');
                messages.add(sbf.toString());
                result.setErrValResult(messages);
                this.validateInfo.put(billId, result);
            }
        }
    }

    //合并校验结果，已有结果时追加新的错误信息
    @SdkDeprecated
    public void addValidateResult(String billId, ValidateResult validateResult){
        if (validateResult == null) {
            return;
        }
        ValidateResult result = this.validateInfo.get(billId);
        if (result == null) {
            this.validateInfo.put(billId, validateResult);
        } else {
            if (result == validateResult) {
                //同一个对象
                return;
            } else if (result.equals(validateResult)) {
                // 内容相同，但不是同一个对象
                return;
            } else {
                //列表中的错误信息，不重复添加
                List<String> srcErrMsgs = result.getValResults();
                List<String> addErrMsgs = validateResult.getValResults();
                for (String newErr : addErrMsgs) {
                    if (srcErrMsgs.contains(newErr)) {
                        continue;
                    }
                    srcErrMsgs.add(newErr);
                }
                // Any message in the merged list marks the entry invalid, even when the incoming
                // result itself was valid.
                if (!srcErrMsgs.isEmpty()) {
                    result.setIsVaild(Boolean.FALSE);
                }
            }
        }
    }
    
    //合并另一集合中的全部校验结果
    public void addAllValidateResults(ValidateResultCollection vResult){
        // A self-merge is skipped, because each entry would only meet itself in addValidateResult
        // and change nothing.
        if (vResult == null || vResult == this) {
            return;
        }
        Map<String, ValidateResult> vResultData = vResult.getAllValidateInfos();
        if (vResultData.isEmpty()) {
            return;
        }

        Set<Entry<String, ValidateResult>> vResultEntries = vResultData.entrySet();
        for (Entry<String, ValidateResult> vResultEntry : vResultEntries) {
            String billId = vResultEntry.getKey();
            ValidateResult result = vResultEntry.getValue();
            addValidateResult(billId, result);
        }
    }

    private Map<String, ValidateResult> getAllValidateInfos() {
        return this.validateInfo;
    }

    /**
     * Never returns null. An unknown id yields a new valid result with an empty message, and that
     * result is not stored in the map.
     */
    public ValidateResult getValidateResult(String billId){
        ValidateResult result = this.validateInfo.get(billId);
        if (result == null) {
            result = new ValidateResult();
        }
        return result;
    }
    
    public boolean isEmpty() {
        return this.validateInfo.isEmpty();
    }

    @Override
    public String toString() {
        return "ValidateResult [validateInfo=" + validateInfo + "]";
    }

}
