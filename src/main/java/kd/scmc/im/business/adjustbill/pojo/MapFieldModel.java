/*
 * Holds one field mapping for a bill conversion: the field name before conversion, the field name
 * it becomes afterwards, and the form id, all set by the constructor and changeable through
 * setters.
 */
package kd.scmc.im.business.adjustbill.pojo;

/**
 * 单据Map字段映射实体
 */
public class MapFieldModel {

    /**
     * Arguments are stored without checks, so null values are kept as given.
     */
    public MapFieldModel(String fieldBefore, String fieldAfter, String formId) {
        this.fieldBefore = fieldBefore;
        this.fieldAfter = fieldAfter;
        this.formId = formId;

    }
    /**
     * 单据字段（转换前的字段）
     */
    String fieldBefore;

    /**
     * 单据字段（转换后生成的字段）
     */
    String fieldAfter;

    public String getFieldBefore() {
        return fieldBefore;
    }

    public void setFieldBefore(String fieldBefore) {
        this.fieldBefore = fieldBefore;
    }

    public String getFieldAfter() {
        return fieldAfter;
    }

    public void setFieldAfter(String fieldAfter) {
        this.fieldAfter = fieldAfter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     *  单据类型Id
     */
    String formId;

}
