/*
 * Static helpers a form plugin uses to open modal pickers: a column tree selector, a formula
 * editor, a filter-condition editor, an operation combo list and an apply-organization panel.
 * Matching callback helpers write the pickers' return values back into the data model. Open and
 * callback methods work in pairs through the page cache: showColsTreeForm stores "rowindex" for
 * closeCallSetEntryField, showEntryFormulaForm stores "rowIndex" for closeCallSetEntryFormula, and
 * showFilterForm stores "entitynumbercachekey" for closeCallSetFilter. The serialized field trees
 * are cached per entity number, so reopening an editor for the same entity skips rebuilding the
 * tree.
 */
package kd.scmc.im.business.helper.calcost;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.business.helper.EntityParseHelper;
import kd.scmc.sbs.business.common.colsAssist.IColsSelectStrategy;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;

/**
 * 打开帮助 单据子单据体参数
 *
 */
public class FormShowHelper {
    /**
     * Opens the column tree without caching a row index, so its result suits a header field set
     * through closeCallSetField.
     */
    public static void showEntrySelectForm(AbstractFormPlugin formPlugin, String entityNumber, IColsSelectStrategy selectStrategy,
                                           String closeCallBackActionId) {

        SelectParams params = new SelectParams();
        MetaHelper meta = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = meta.buildTree2JSON();
        params.setJsonTree(jsonTree);

        FormShowParameter showParameter = new FormShowParameter();
        // 明细帮助列表
        showParameter.setFormId("sbs_colstree_select");
        // The caption is loaded from localized resources by its resource ID.
        showParameter.setCaption(ResManager.loadKDString("请选择单据体", "QueryCalCostHelper_0", "scmc-im-business", new Object[0]));

        // -- 序列化服务端参数项到客户端参数
        showParameter.getCustomParams().putAll(params.toMap());

        // --回调处理Receive
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));

        // Modal, and the chosen value comes back to the plugin through the CloseCallBack under
        // closeCallBackActionId.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);

    }

    /**
     * 打开字段树选择面板，并缓存行号
     */
    public static void showColsTreeForm(AbstractFormPlugin formPlugin, String entityNumber, int rowIndex,
                                        IColsSelectStrategy selectStrategy, List<String> selectFields, List<String> filterList, String closeCallBackActionId) {
        SelectParams params = new SelectParams();
        MetaHelper meta = new MetaHelper(selectStrategy, entityNumber);
        // selectFields and filterList are handed to the tree builder to shape which nodes appear.
        String jsonTree = meta.buildTree2JSON(selectFields, filterList);
        params.setJsonTree(jsonTree);
        // The row is cached under "rowindex" so closeCallSetEntryField can write into the same row
        // after the picker closes.
        formPlugin.getPageCache().put("rowindex", String.valueOf(rowIndex));
        FormShowParameter showParameter = new FormShowParameter();
        // 明细帮助列表
        showParameter.setFormId("sbs_colstree_select");
        // -- 序列化服务端参数项到客户端参数
        showParameter.getCustomParams().putAll(params.toMap());

        // --回调处理Receive
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * @param dataModel      模型
     * @param returnData     返回数据
     * @param field          名称字段
     * @param fieldKey       主键字段
     */
    public static void closeCallSetField(IDataModel dataModel, String returnData, String field, String fieldKey) {
        // 获取返回数据
        JSONArray fieldArr = (JSONArray) SerializationUtils.fromJsonString(returnData, JSONArray.class);

        // Only the first returned element is used: its "text" goes to field and its "id" to
        // fieldKey. For example, [{"id":"billno","text":"No."}] sets "No." and "billno"; a null or
        // empty array leaves the model unchanged.
        if (fieldArr != null && !fieldArr.isEmpty()) {
            Map<String, Object> fieldMap = (Map<String, Object>) fieldArr.get(0);
            dataModel.setValue(field, fieldMap.get("text"));
            dataModel.setValue(fieldKey, fieldMap.get("id"));
        }
    }

    /**
     * @param dataModel      模型
     * @param pageCache      缓存
     * @param returnData     返回数据
     * @param field          名称字段
     * @param fieldKey       主键字段
     */
    public static void closeCallSetEntryField(IDataModel dataModel, IPageCache pageCache, String returnData, String field,
                                              String fieldKey) {
        // 获取返回数据
        JSONArray fieldArr = (JSONArray) SerializationUtils.fromJsonString(returnData, JSONArray.class);

        if (fieldArr != null && !fieldArr.isEmpty()) {
            // Requires showColsTreeForm to have run on this page first; with no cached "rowindex",
            // Integer.parseInt receives null and throws NumberFormatException.
            String rowIndex = pageCache.get("rowindex");
            Map<String, Object> fieldMap = (Map<String, Object>) fieldArr.get(0);
            dataModel.setValue(field, fieldMap.get("text"), Integer.parseInt(rowIndex));
            dataModel.setValue(fieldKey, fieldMap.get("id"), Integer.parseInt(rowIndex));
        }
    }

    /**
     *
     * @param dataModel  数据模型
     * @param view       视图
     * @param entityKey  实体标识
     * @param operationKey 操作标识
     */
    public static void setOperationItems(IDataModel dataModel, IFormView view, String entityKey, String operationKey) {
        // entityKey names a reference field on the bill header; when nothing is selected, the
        // operation combo is cleared and the method returns.
        DynamicObject entity = dataModel.getDataEntity().getDynamicObject(entityKey);
        ComboEdit opEdit = (ComboEdit) view.getControl(operationKey);
        if (entity == null) {
            opEdit.setComboItems(null);
            return;
        }

        String entityNum = entity.getString("number");
        // Lists every operation defined on the selected entity, read from the metadata cache.
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entityNum);
        List<ComboItem> comboItems = new ArrayList<>(16);
        // The current view's entity ID decides which business-layer key qualifies an operation,
        // through isBindPrice.
        String entryId = view.getEntityId();
        for (Map<String, Object> operation : operations) {
            @SuppressWarnings("unchecked")
            // 所有操作
                    List<String> opbizList = (List<String>) operation.get("opbiz");
            // Operations with no business layers can never qualify and are skipped.
            if (opbizList == null || opbizList.size() == 0) {
                continue;
            }
            // 每个操作所有开启的业务层
            boolean isBind = isBindPrice(opbizList, entryId);
            if (isBind) {
                String opKey = (String) operation.get("key");
                @SuppressWarnings("unchecked")
                Map<String, String> opName = (Map<String, String>) operation.get("name");
                // Each qualifying operation becomes a combo item with its localized name as text
                // and its key as value.
                comboItems.add(new ComboItem(LocaleString.fromMap(opName), opKey));
            }
        }
        opEdit.setComboItems(comboItems);
    }

    /**
     * @param opbizList 所有操作业务层
     * @param entryId   入口标识
     */
    private static boolean isBindPrice(List<String> opbizList, String entryId) {
        for (String opbiz : opbizList) {
            // Each opbiz string is wrapped in brackets so it parses as a JSON array. Only the
            // first object's "key" is checked: '{"key":"setprice"}' becomes
            // '[{"key":"setprice"}]'.
            String opBizStr = "[" + opbiz + "]";
            // 每个操作是否绑定价表
            List<Map<Object, Object>> opBizMapList = (List) SerializationUtils.fromJsonString(opBizStr, List.class);
            if (opBizMapList == null || opBizMapList.size() == 0) {
                continue;
            }
            String opKey = (String) opBizMapList.get(0).get("key");
            if (opKey == null) {
                continue;
            }
            // im_costpriceconf accepts only "setprice" and im_priceconf accepts only "pricequery".
            // For any other view entity nothing matches, so the combo ends up empty.
            switch (entryId) {
                // 核算模型上下游自动设价业务
                case "im_costpriceconf":
                    if (opKey.equals("setprice")) {
                        return true;
                    }
                    break;
                // 引入价表功能
                case "im_priceconf":
                    if (opKey.equals("pricequery")) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public static void showEntryFormulaForm(AbstractFormPlugin formPlugin, int rowIndex, String entityNumber,
                                            String filterJson, String closeCallBackActionId) {
        // The formula editor keeps its tree under "formulafieldnodes" and its entity under
        // "formulaentitynumbercachekey", separate from the filter editor's keys, so each editor's
        // cache is invalidated on its own.
        String filedNodes = formPlugin.getPageCache().get("formulafieldnodes");
        String entityNumberCache = formPlugin.getPageCache().get("formulaentitynumbercachekey");
        // 验证缓存的单据体是否切换
        if (StringUtils.isEmpty(entityNumberCache) || (!entityNumberCache.equals(entityNumber))) {
            formPlugin.getPageCache().put("formulaentitynumbercachekey", entityNumber);
            filedNodes = "";
        }
        if (StringUtils.isBlank(filedNodes)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
            // The only-physical-field restriction is turned off before building the full bill tree
            // of header and entry nodes.
            parameter.setOnlyPhysicsField(false);
            TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            filedNodes = SerializationUtils.toJsonString(treeNode);
            formPlugin.getPageCache().put("formulafieldnodes", filedNodes);
        }

        // Stored as "rowIndex", a different key from the "rowindex" used by showColsTreeForm;
        // closeCallSetEntryFormula reads this one.
        formPlugin.getPageCache().put("rowIndex", String.valueOf(rowIndex));

        // 开启弹窗页
        FormShowParameter showParameter = new FormShowParameter();
        // 公式帮助面板
        showParameter.setFormId("botp_formula");
        // 添加自定义属性
        showParameter.getCustomParams().put("formula", filterJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", filedNodes);

        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
        // 添加弹出样式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 公式设置回调参数
     *
     * @param dataModel    模型
     * @param pageCache    缓存
     * @param returnData   返回数据
     * @param filterDesc   公式描述字段
     * @param filterJson   客户端参数字段
     * @param filterFormula  服务端公式字段
     */
    public static void closeCallSetEntryFormula(IDataModel dataModel, IPageCache pageCache, String returnData,
                                                String filterDesc, String filterJson, String filterFormula) {
        // returnData is a serialized CRCondition. The raw JSON, the expression and the shortened
        // description are written to three columns of the cached row.
        CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
        // 拼接之后的表达式
        String expression = crCondition.getExpression();
        // 表达式描述
        String exprTran = crCondition.getExprTran() == null ? "" : crCondition.getExprTran();

        // 过长显示处理
        String destValueShow = exprTran.length() > 300 ? exprTran.substring(0, 297) + "..." : exprTran;
        String rowIndex = pageCache.get("rowIndex");
        // 将表达式设置到表格字段
        dataModel.setValue(filterDesc, destValueShow, Integer.parseInt(rowIndex));
        dataModel.setValue(filterJson, returnData, Integer.parseInt(rowIndex));
        dataModel.setValue(filterFormula, expression, Integer.parseInt(rowIndex));
    }

    /**
     * 过滤条件设置参数
     *
     * @param formPlugin 当前页面
     * @param dataModel 表单模型
     * @param entityNumber 表单
     * @param filterJsonKey 过滤条件参数
     * @param closeCallBackActionId 回调参数
     */
    public static void showFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel, String entityNumber,
                                      String filterJsonKey, String closeCallBackActionId) {

        // The saved condition JSON is read from the header field named by filterJsonKey and sent
        // to the editor as "formula".
        String filterJson = dataModel.getDataEntity().getString(filterJsonKey);
        String filedNodes = formPlugin.getPageCache().get("fieldnodes");
        String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");
        // This uses its own entity key, separate from showEntryFormulaForm, and its own
        // "fieldnodes" tree cache.
        if (StringUtils.isEmpty(entityNumberCache) || (!entityNumberCache.equals(entityNumber))) {
            formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
            filedNodes = "";
        }
        // Rebuilds and caches the tree when none is cached or when the entity changed above.
        if (StringUtils.isBlank(filedNodes)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
            parameter.setOnlyPhysicsField(false);

            // mainType：单据 + 分录（全部节点）
            TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            filedNodes = SerializationUtils.toJsonString(treeNode);
            formPlugin.getPageCache().put("fieldnodes", filedNodes);
        }

        // 开启弹窗页
        FormShowParameter showParameter = new FormShowParameter();
        // 自定义表达式面板
        showParameter.setFormId("botp_condition");
        // 向表达式页面传入字段树、上次保存的表达式
        showParameter.getCustomParams().put("formula", filterJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", filedNodes);
        // 过滤条件不支持辅助属性
        showParameter.getCustomParams().put("needflexfield", String.valueOf(false));
        // 添加字段处理插件
        showParameter.addCustPlugin("kd.scmc.im.formplugin.tpl.FieldHandlePlugin");
        // 设置关闭弹窗页之后的回调处理
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));

        // 添加弹出样式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView view = formPlugin.getView();
        view.showForm(showParameter);
    }

    /**
     * 过滤条件设置回调参数
     *
     * @param dataModel    模型
     * @param pageCache    缓存
     * @param returnData   返回数据
     * @param filterDesc   过滤条件描述字段
     * @param filterJson   客户端参数字段
     * @param filterFormula  服务端过滤条件字段
     */
    public static void closeCallSetFilter(IDataModel dataModel, IPageCache pageCache, String returnData,
                                          String filterDesc, String filterJson, String filterFormula) {
        // The entity type is resolved from the entity number cached by showFilterForm, so that
        // method must have opened the editor on this page.
        CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(returnData, CRCondition.class);
        // 获取缓存的实体标识
        String entityNumCache = pageCache.get("entitynumbercachekey");
        // 过滤条件对象，json对象转换为表达式
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumCache),
                crCondition.getFilterCondition());
        // 解析基础过滤条件
        filterBuilder.buildFilter(false);
        // [0] 普通表达串
        String[] scripts = filterBuilder.buildFilterScript();
        // Only the first built script, the plain filter string, is used.
        String destValue = scripts[0];
        // 自定义表达串
        String highExpression = crCondition.getExpression();
        // 拼接过滤条件： X and （Y）
        if (StringUtils.isNotEmpty(destValue) && StringUtils.isNotEmpty(highExpression)) {
            destValue += " and (" + highExpression + ")";
        } else if (StringUtils.isEmpty(destValue) && StringUtils.isNotEmpty(highExpression)) {
            destValue = highExpression;
        }
        //自定义描述
        String exprTran = crCondition.getExprTran() == null ? "" : crCondition.getExprTran();

        // 过长显示处理
        String destValueShow = exprTran.length() > 300 ? exprTran.substring(0, 297) + "..." : exprTran;
        // 将表达式设置到表格字段
        dataModel.setValue(filterDesc, destValueShow);
        dataModel.setValue(filterJson, returnData);
        dataModel.setValue(filterFormula, destValue);
    }

    /**
     * 打开关联的适用组织面板
     *
     * @param view        视图
     * @param priceConfId 价表配置ID
     */
    public static void showApplyOrgForm(IFormView view, Object priceConfId) {
        // Passes the price-configuration ID along with fixed entity and field names the
        // im_applyorg form uses to locate the apply-organization entries.
        Map<String, Object> params = new HashMap<>(4);
        // 价表配置ID
        params.put("confid", priceConfId);
        // 适用组织参数
        params.put("confentity", "im_priceconf");
        params.put("conffield", "priceconf");
        params.put("applyorgentity", "im_priceconf_org");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("im_applyorg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // setCustomParams replaces the custom parameters with this map instead of adding to them.
        showParameter.setCustomParams(params);
        view.showForm(showParameter);
    }

}
