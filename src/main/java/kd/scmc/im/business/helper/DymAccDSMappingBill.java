/*
 * Holds one data source for balance updates. It carries a bill form, whether that bill adds to or
 * subtracts from stock, a map from balance-model field to bill field, the fields to select and a
 * query filter. DymAccDataSourceHelper builds one per enabled update rule and may later replace
 * its mapping.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class DymAccDSMappingBill{

    /** 单据XML标识 */
    private String srcbill;
    
    /** 单据类型设置条件(区分单据类型是增加库存还是减少库存 ADD 增加 减少 SUB)*/
    private String updateType;
    
    /** 映射关系Map */
    private Map<String, String> mapping = new HashMap<String, String>();
    
    /** 查询字段*/
    private String selectedFileds;
    
    /** 单据查询过滤条件*/
    private QFilter qFilter;
    
    /**
     * Leaves qFilter null and the mapping empty, and selectedFileds stays null until it is set.
     */
    public DymAccDSMappingBill(String srcbill, String updateType){
        this.srcbill = srcbill;
        this.updateType = updateType;
    }
    
    /**
     * Used by DymAccDataSourceHelper with the update rule's filter, which is kept as the field
     * value.
     */
    public DymAccDSMappingBill(String srcbill, String updateType, QFilter qFilter){
        this.srcbill = srcbill;
        this.updateType = updateType;
        this.qFilter = qFilter;
    }

    @SdkDeprecated
    public String getSrcbill(){
        return this.srcbill;
    }
    
    public void setSrcbill(String srcbill){
        this.srcbill = srcbill;
    }

    @SdkDeprecated
    public String getUpdateType(){
        return this.updateType;
    }
    
    public void setUpdateType(String updateType){
        this.updateType = updateType;
    }
    
    @SdkDeprecated
    public Map<String, String> getMapping(){
        return this.mapping;
    }

    /**
     * Replaces the map reference itself, so a later getMapping returns this exact map, or null if
     * null is passed.
     */
    public void setMapping(Map<String, String> mapping){
        this.mapping = mapping;
    }
    
    @SdkDeprecated
    public String getSelectedFileds() {
        return this.selectedFileds;
    }

    @SdkDeprecated
    public void setSelectedFileds(String selectedFileds) {
        this.selectedFileds = selectedFileds;
    }

    @SdkDeprecated
    public QFilter getqFilter(){
        return this.qFilter;
    }
    
    public void setqFilter(QFilter qFilter){
        this.qFilter = qFilter;
    }
}
