/*
 * Turns the enabled balance update rules of the current balance table into DymAccDSMappingBill
 * entries. As a side effect, it records per thread which update dimensions the rules use.
 * getUpdateBillFromDymAccDS calls getDataSource, rejects an empty result, and for the im_invacc
 * table prefixes the field mappings of certain bills with billentry. The thread-local keys are
 * rebuilt on every getDataSource call, so they are current only after that call has run on the
 * same thread.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.balance.BalanceUpdateHandle;
import kd.scmc.im.consts.InvAccConst;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description 动态余额模型数据源帮助类，参照余额引擎
 * 
 */
public class DymAccDataSourceHelper {

    /**
     * Cleared and set again in each getDataSource call, so the keys follow the current update
     * rules.
     */
    private static final ThreadLocal<List<String>> updateKeyCol= new ThreadLocal<List<String>>();
	
    /**
     * Holds the rule dimensions that also exist on the balance entity, with lotnum renamed to
     * lotnumber. It stays null when the last call on this thread found no enabled rule.
     */
    private static final ThreadLocal<String[]> balanceUpdateKeys = new ThreadLocal<String[]>();
    
    /**
     * Returns the ThreadLocal itself, so callers read the value with get() on the thread that ran
     * getUpdateBillFromDymAccDS.
     */
    @SdkDeprecated
    public static ThreadLocal<String[]> getBalanceUpdateKeys(){
       return balanceUpdateKeys;
    }

    /**
     * <p>获得可更新余额的单据数据源</p>
     * <p>此处的可更新余额即是单据生效时是否判断和更新余额</p>
     * <p>如果没有可更新余额的单据，则抛出异常</p>
     *  
     * @param includeInitBill 是否包括初始化单据
     * @return 可更新余额的单据
     */
    @SdkDeprecated
    public static List<DymAccDSMappingBill> getUpdateBillFromDymAccDS(boolean includeInitBill){
        List<DymAccDSMappingBill> listDymAccDSMappingBill = getDataSource(includeInitBill);
        // An empty list means there are no rules, only disabled rules, or only init-bill rules
        // while includeInitBill is false.
        if(listDymAccDSMappingBill.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("余额规则相关内容未配置或已禁用。", "DymAccDataSourceHelper_1",
                    "scmc-im-business", new Object[0]));
        }
        
        // Any balance table other than im_invacc gets the mappings exactly as they were built from
        // the rules.
        if(!"im_invacc".equals(InvAccConst.getBalTb())){
           return listDymAccDSMappingBill;
        }
        
        for(DymAccDSMappingBill dymAccDSMappingBill : listDymAccDSMappingBill){
            // Both map names refer to the same map, so values are rewritten in place. A put on a
            // key that already exists does not change the map's structure, so the entry iteration
            // can continue.
            if("im_assembbill".equals(dymAccDSMappingBill.getSrcbill()) && "SUB".equals(dymAccDSMappingBill.getUpdateType())){    //组装拆卸(组装单)
                Map<String, String> mapping = dymAccDSMappingBill.getMapping();//取“需同步范围字段”的值,key为余额模型字段，值为单据字段名
                Map<String, String> mappingTarget =  dymAccDSMappingBill.getMapping();
                for (Map.Entry<String, String> map : mapping.entrySet()) {
                    if("org".equals(map.getKey()) || "biztime".equals(map.getKey())){  //组织和业务日期字段除外
                        continue;
                    }
                    // Example: a mapping material -> material becomes material ->
                    // billentry.material, while org and biztime keep their header-level field
                    // names.
                    mappingTarget.put(map.getKey(), "billentry."+map.getValue());
                }
                dymAccDSMappingBill.setMapping(mappingTarget);
            }
            
            // The same rewrite applies to ADD entries of im_adjustbill and im_disassemblebill.
            if(("im_adjustbill".equals(dymAccDSMappingBill.getSrcbill()) || "im_disassemblebill".equals(dymAccDSMappingBill.getSrcbill())) && "ADD".equals(dymAccDSMappingBill.getUpdateType())){
                Map<String, String> mapping = dymAccDSMappingBill.getMapping();//取“需同步范围字段”的值,key为余额模型字段，值为单据字段名
                Map<String, String> mappingTarget =  dymAccDSMappingBill.getMapping();
                for (Map.Entry<String, String> map : mapping.entrySet()) {
                    if("org".equals(map.getKey()) || "biztime".equals(map.getKey())){  //组织和业务日期字段除外
                        continue;
                    }
                    mappingTarget.put(map.getKey(), "billentry."+map.getValue());
                }
                dymAccDSMappingBill.setMapping(mappingTarget);
            }
        }
        
        return listDymAccDSMappingBill;
    }
    
    /**
     * <p>读取数据源列表</p>
     * <p>按余额更新规则创建数据源，并记录当前线程的余额更新维度</p>
     * 
     * @param includeInitbill 是否包括初始化单据
     * @return 数据源列表
     */
    private static List<DymAccDSMappingBill> getDataSource(boolean includeInitbill){
        
        List<DymAccDSMappingBill> listDymAccDSMappingBill = new ArrayList<DymAccDSMappingBill>(20);
        // Clearing first stops values from an earlier call on this thread from carrying into this
        // one. If no enabled rule exists, both stay null.
        updateKeyCol.remove();
        balanceUpdateKeys.remove();
        
        String balTb = InvAccConst.getBalTb();
        String entityInvbalance = "im_invbalance";
        // The entity whose properties bound the update keys depends on whether the period balance
        // model is in use.
        if(BalanceUpdateHandle.isNewPeriodBal()){
        	entityInvbalance = "im_inv_periodbalance";
        }
        DataEntityPropertyCollection balProps = EntityMetadataCache.getDataEntityType(entityInvbalance).getProperties();
        // The im_invacc table is refused here, before any rules are loaded.
        if("im_invacc".equals(balTb)){
            throw new KDBizException(ResManager.loadKDString("请切换使用新的余额模型。", "DymAccDataSourceHelper_0",
                    "scmc-im-business", new Object[0]));
        }
        List<UpdateRule> rules = BalanceUpdateManager.loadUpdateRule(balTb);
        for(UpdateRule rule : rules){
            // A disabled rule neither produces a data source nor supplies update keys.
            if(!rule.isEnable()){
                continue;
            }
            String billFormId = rule.getEntityNumber();
            // Keys come only from the first enabled rule seen in this call. This happens before
            // the init-bill skip, so an im_initbill rule can still supply them.
            if(updateKeyCol.get() == null || updateKeyCol.get().size() == 0){
            	updateKeyCol.set(rule.getUpdateKeyCol());
                List<String> updateKeyCol_perThread = updateKeyCol.get();
                String[] array = updateKeyCol_perThread.toArray(new String[updateKeyCol_perThread.size()]);
                int length = array.length;
                List<String> balanceUpdateKeys_perThread = new ArrayList<String>(length);    //余额模型与规则维度的交集
                for(int i=0; i<length; i++){  //如果余额实体字段中包含该字段 或 字段为lotnum（较特殊，规则界面选的是lotnum，余额模型为lotnumber）
                    // Example: if the rule keys are material, lotnum and x, and only material is a
                    // balance-entity property, the result is material, lotnumber, and x is
                    // dropped.
                    if(balProps.containsKey(array[i]) || "lotnum".equals(array[i])){
                        if("lotnum".equals(array[i])){
                            balanceUpdateKeys_perThread.add("lotnumber");
                        }else{
                            balanceUpdateKeys_perThread.add(array[i]);
                        }
                        
                    }
                }
                balanceUpdateKeys.set(balanceUpdateKeys_perThread.toArray(new String[balanceUpdateKeys_perThread.size()]));
            }
            
            if(!includeInitbill && "im_initbill".equals(billFormId)){
                continue;
            }
            // An update type of -1 maps to SUB, and every other value maps to ADD.
            DymAccDSMappingBill dymAccDSMappingBill = new DymAccDSMappingBill(billFormId, rule.getUpdateType()==-1?"SUB":"ADD",
            		rule.getFilter());
            Map<String, String> targetSrcColMap = rule.getTargetSrcColMap();
            Map<String, String> srcColFullNameMap = rule.getSrcColFullNameMap();
            Map<String, String> mapping = new HashMap<String,  String>(32);
            // Each balance field is mapped to the full name of its source column. A source column
            // missing from srcColFullNameMap gives a null value for that key.
            for(Map.Entry<String, String> col : targetSrcColMap.entrySet()){
            	mapping.put(col.getKey(), srcColFullNameMap.get(col.getValue()));
            }
	    	dymAccDSMappingBill.setMapping(mapping);//设置映射关系
	    	listDymAccDSMappingBill.add(dymAccDSMappingBill);
        }
        return listDymAccDSMappingBill;
    }    
}
