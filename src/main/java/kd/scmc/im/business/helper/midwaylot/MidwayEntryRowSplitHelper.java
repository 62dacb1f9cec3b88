/*
 * Splits one selected entry row of a form into several rows whose change quantities add up to the
 * original, and later checks that split rows still sum to the real stock quantities they came
 * from. SplitConfig carries the entry key and field keys and is used both by doSplitRow and by
 * checkRealBalEntryQtyByGroup. showSplitRowDialog opens a modal settings form and registers the
 * given plugin and action as its close callback. doSplitRow divides each of the three change
 * quantities with splitAmount and fills the new rows with copyEntryRow. It then blanks their
 * real-stock fields, so only the source row keeps them; the group check uses that to tell the
 * original row of each group.
 */
package kd.scmc.im.business.helper.midwaylot;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 公共拆分行辅助类
 * <p>
 * 两组方法：
 * <ul>
 * <li>通用拆分行方法：doSplitRow / showSplitRowDialog / getBigDecimal</li>
 * <li>分组校验方法：checkRealBalEntryQtyByGroup</li>
 * </ul>
 *
 */
public final class MidwayEntryRowSplitHelper {

    private MidwayEntryRowSplitHelper() {
        // 工具类禁止外部实例化
    }

    /**
     * 拆分行配置
     * <p>
     * 用于 {@link #doSplitRow} 方法，封装拆分行所需的字段和实体信息。
     */
    public static final class SplitConfig {
        /**
         * Only entryKey is fixed at creation; the other keys stay null until chgQty, realBalQty
         * and realBalId are called, and doSplitRow and the group check read them, so a config
         * needs all three setters called first.
         */
        final String entryKey;
        String chgQtyField;
        String chgBaseQtyField;
        String chgQty2ndField;
        String realBalQtyField;
        String realBalBaseQtyField;
        String realBalQty2ndField;
        String realBalIdField;
        String materialField;

        private SplitConfig(String entryKey) {
            this.entryKey = entryKey;
        }

        /**
         * Each setter returns this, so a config is built in one chain starting here.
         */
        public static SplitConfig of(String entryKey) {
            return new SplitConfig(entryKey);
        }

        public SplitConfig chgQty(String chgQty, String chgBaseQty, String chgQty2nd) {
            this.chgQtyField = chgQty;
            this.chgBaseQtyField = chgBaseQty;
            this.chgQty2ndField = chgQty2nd;
            return this;
        }

        public SplitConfig realBalQty(String realBalQty, String realBalBaseQty, String realBalQty2nd) {
            this.realBalQtyField = realBalQty;
            this.realBalBaseQtyField = realBalBaseQty;
            this.realBalQty2ndField = realBalQty2nd;
            return this;
        }

        /**
         * materialField is read only by the group check, to name the material in its messages.
         */
        public SplitConfig realBalId(String realBalId, String material) {
            this.realBalIdField = realBalId;
            this.materialField = material;
            return this;
        }
    }

    // ======================== 通用拆分行方法 ========================

    /**
     * 执行拆分行操作
     * @param view         表单视图
     * @param config       拆分行配置（实体标识、字段名等）
     * @param rowCount     拆分行数（2-500）
     * @param addType      新增方式（"1"=在原行后插入, 其他=末尾追加）
     */
    public static void doSplitRow(IFormView view, SplitConfig config, int rowCount, String addType) {
        // Row counts outside 2 to 500 show a tip and change nothing.
        if (rowCount < 2 || rowCount > 500) {
            view.showTipNotification(ResManager.loadKDString("拆分行数必须在2-500之间。",
                    "MidwayEntryRowSplitHelper_0", "scmc-im-business", new Object[0]));
            return;
        }

        String entryKey = config.entryKey;
        EntryGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        // Exactly one selected row is required; a multiple selection is rejected rather than
        // splitting the first row.
        if (selectRows == null || selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据进行拆分行。",
                    "MidwayEntryRowSplitHelper_1", "scmc-im-business", new Object[0]));
            return;
        }

        int srcRowIndex = selectRows[0];
        IDataModel model = view.getModel();

        // 原始变动数量（主/基本/辅助）
        BigDecimal srcChgQty = getBigDecimal(model.getValue(config.chgQtyField, srcRowIndex));
        // getBigDecimal turns null or unparsable values into zero, so an empty quantity splits
        // into all zeros.
        BigDecimal srcChgBaseQty = getBigDecimal(model.getValue(config.chgBaseQtyField, srcRowIndex));
        BigDecimal srcChgQty2nd = getBigDecimal(model.getValue(config.chgQty2ndField, srcRowIndex));

        // 拆分变动数量
        BigDecimal[] chgQtyArray = splitAmount(srcChgQty, rowCount);
        // Each quantity is split on its own: element 0 stays on the source row and elements 1 to
        // rowCount-1 go to the new rows in order, e.g. 10 into 3 rows gives 3, 3, 4.
        BigDecimal[] chgBaseQtyArray = splitAmount(srcChgBaseQty, rowCount);
        BigDecimal[] chgQty2ndArray = splitAmount(srcChgQty2nd, rowCount);
        // ====== 开始执行 ======
        model.beginInit();

        // Any addType other than "1", null included, appends the new rows at the end of the entry.
        boolean isAppend = !"1".equals(addType);
        int startIndex;
        if (isAppend) {
            // startIndex is the row count before the batch create, i.e. the index of the first
            // added row; with 5 rows and rowCount 3, rows 5 and 6 are created.
            startIndex = model.getEntryRowCount(entryKey);
            model.batchCreateNewEntryRow(entryKey, rowCount - 1);
        } else {
            // In insert mode each new row goes at srcRowIndex+1+i, always after the source, so the
            // source index never shifts and the copies stay in order.
            startIndex = srcRowIndex + 1;
        }

        for (int i = 0; i < rowCount - 1; i++) {
            int newRowIndex = startIndex + i;

            if (!isAppend) {
                model.insertEntryRow(entryKey, newRowIndex);
            }

            // The copy must come before the writes below, because copyEntryRow overwrites every
            // field, quantities included.
            copyEntryRow(model, entryKey, srcRowIndex, newRowIndex);
            // 新行的真实库存数量字段清空
            model.setValue(config.realBalQtyField, null, newRowIndex);
            model.setValue(config.realBalBaseQtyField, null, newRowIndex);
            model.setValue(config.realBalQty2ndField, null, newRowIndex);
            // 设置拆分变动数量（第 N+1 个拆分结果，index = i+1）
            model.setValue(config.chgQtyField, chgQtyArray[i + 1], newRowIndex);
            model.setValue(config.chgBaseQtyField, chgBaseQtyArray[i + 1], newRowIndex);
            model.setValue(config.chgQty2ndField, chgQty2ndArray[i + 1], newRowIndex);

        }

        // ====== 更新原行的变动数量 ======
        model.setValue(config.chgQtyField, chgQtyArray[0], srcRowIndex);
        model.setValue(config.chgBaseQtyField, chgBaseQtyArray[0], srcRowIndex);
        model.setValue(config.chgQty2ndField, chgQty2ndArray[0], srcRowIndex);


        // endInit closes the batch opened by beginInit, and only this entry grid is refreshed to
        // show the new rows and quantities.
        model.endInit();
        view.updateView(entryKey);
    }

    /**
     * 复制行数据：将源行的业务字段值复制到目标行
     */
    public static void copyEntryRow(IDataModel model, String entryKey, int srcRowIndex, int destRowIndex) {
        // Values are read and written through the model by property name, so every property of the
        // row type is copied except the three skipped below.
        DynamicObjectCollection entryColl = model.getEntryEntity(entryKey);
        DynamicObject srcRow = entryColl.get(srcRowIndex);
        // 获取动态单据实体的类型
        DataEntityPropertyCollection properties = ((DynamicObject) srcRow).getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String fieldKey = property.getName();
            // 排除必要属性
            if ("id".equals(fieldKey) || "seq".equals(fieldKey) || "pkValue".equals(fieldKey)) {
                continue;
            }
            Object value = model.getValue(fieldKey, srcRowIndex);
            model.setValue(fieldKey, value, destRowIndex);
        }
    }

    /**
     * 数量拆分算法：末尾兜底减法
     * <p>
     * 对于非零数量，前 count-1 行取按原始精度舍入后的平均值，
     * 最后一行承担剩余数量以保证总和精确。
     * <p>
     * 对于原始总数为 0 或 null 的场景，所有行均设为 0。
     * index 0 对应原始行，index 1~N 对应新增行。
     */
    public static BigDecimal[] splitAmount(BigDecimal total, int count) {
        // A null or zero total gives count zeros, whatever the total's scale.
        if (total == null || total.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal[] result = new BigDecimal[count];
            for (int i = 0; i < count; i++) {
                result[i] = BigDecimal.ZERO;
            }
            return result;
        }

        // count must be at least 1; with count 1 the loop below does nothing and the single
        // element is the total itself.
        BigDecimal[] result = new BigDecimal[count];
        // The average is first taken at 10 decimals and then rounded to the total's own scale, so
        // shares never carry more decimals than the input; e.g. 1.00 into 3 gives 0.33, 0.33,
        // 0.34.
        BigDecimal avg = total.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP);
        BigDecimal sum = BigDecimal.ZERO;

        BigDecimal share = avg.setScale(total.scale(), RoundingMode.HALF_UP);
        // Rounded-up shares must not add up to more than the total, or the last row turns negative.
        if (share.multiply(BigDecimal.valueOf(count - 1L)).abs().compareTo(total.abs()) > 0) {
            // Example: 3 into 5 rows at scale 0 gives average 0.6, rounded share 1, and 4 × 1 > 3,
            // so shares drop to 0 and the last row takes 3; comparing absolute values makes
            // negative totals follow the same rule.
            share = avg.setScale(total.scale(), RoundingMode.DOWN);
        }
        for (int i = 0; i < count - 1; i++) {
            result[i] = share;
            sum = sum.add(result[i]);
        }
        // 最后一行承担剩余，保证总和精确
        result[count - 1] = total.subtract(sum);

        return result;
    }

    /**
     * 安全转换为 BigDecimal
     */
    public static BigDecimal getBigDecimal(Object value) {
        // Null and any value whose text is not a number become zero, so callers cannot tell a
        // missing value from zero.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Numbers go through toString, so a Double such as 0.1 becomes 0.1 rather than its
            // exact binary expansion.
            return new BigDecimal(((Number) value).toString());
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    // ======================== 通用方法 ========================

    /**
     * 按真实库存分组校验变动数量
     * <p>
     * 同一原始物料被拆分为多行后，各行变动数量之和必须等于其绑定的原始库存记录的
     * 真实数量：
     * <ul>
     *   <li>chgQty 之和 = realbalQty</li>
     *   <li>chgBaseQty 之和 = realbalBaseQty</li>
     *   <li>chgQty2nd 之和 = realbalQty2nd</li>
     * </ul>
     */
    public static List<String> checkRealBalEntryQtyByGroup(DynamicObjectCollection entry, SplitConfig config) {
        // The result is never null: an empty list means nothing to report.
        List<String> errMessages = new ArrayList<>();
        if (entry == null || entry.isEmpty()) {
            return errMessages;
        }

        Map<Long, DynamicObject> originalRowMap = new HashMap<>();
        Map<Long, BigDecimal[]> sumQtyMap = new HashMap<>();
        Map<Long, List<Integer>> groupSeqMap = new HashMap<>();

        // rowIndex is 1-based and counts every row, including skipped ones, so message numbers
        // match positions in the collection.
        int rowIndex = 0;
        for (DynamicObject entryRow : entry) {
            rowIndex++;
            int rowNum = rowIndex;
            // The link field may hold a referenced object or a bare id; null, any other type or a
            // non-positive id keeps the row out of every group.
            Object realbalIdObj = entryRow.get(config.realBalIdField);
            if (realbalIdObj == null) {
                continue;
            }
            long realbalId;
            if (realbalIdObj instanceof DynamicObject) {
                realbalId = ((DynamicObject) realbalIdObj).getLong("id");
            } else if (realbalIdObj instanceof Number) {
                realbalId = ((Number) realbalIdObj).longValue();
            } else {
                continue;
            }
            if (realbalId <= 0) {
                continue;
            }

            BigDecimal chgQty = getBigDecimal(entryRow.get(config.chgQtyField));
            BigDecimal chgBaseQty = getBigDecimal(entryRow.get(config.chgBaseQtyField));
            BigDecimal chgQty2nd = getBigDecimal(entryRow.get(config.chgQty2ndField));

            Object realbalBaseQtyObj = entryRow.get(config.realBalBaseQtyField);
            // 真实库存基本数量非零的行视为原始行
            if (realbalBaseQtyObj != null && getBigDecimal(realbalBaseQtyObj).compareTo(BigDecimal.ZERO) != 0) {
                originalRowMap.put(realbalId, entryRow);
            }

            // Sums per linked id are kept in the order chgQty, chgBaseQty, chgQty2nd; e.g. rows 2,
            // 5 and 6 linked to id 100 with chgQty 3, 3, 4 sum to 10, which is compared with that
            // original row's real quantity.
            BigDecimal[] sums = sumQtyMap.computeIfAbsent(realbalId,
                    k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
            sums[0] = sums[0].add(chgQty);
            sums[1] = sums[1].add(chgBaseQty);
            sums[2] = sums[2].add(chgQty2nd);

            groupSeqMap.computeIfAbsent(realbalId, k -> new ArrayList<>()).add(rowNum);
        }

        // 逐组和真实库存数量对比
        for (Map.Entry<Long, BigDecimal[]> entry2 : sumQtyMap.entrySet()) {
            long realbalId = entry2.getKey();
            BigDecimal[] sums = entry2.getValue();

            DynamicObject originalRow = originalRowMap.get(realbalId);
            // A group with no original row, where every real base quantity is blank or zero, is
            // not checked.
            if (originalRow == null) {
                continue;
            }

            BigDecimal ogQty = getBigDecimal(originalRow.get(config.realBalQtyField));
            BigDecimal ogBaseQty = getBigDecimal(originalRow.get(config.realBalBaseQtyField));
            BigDecimal ogQty2nd = getBigDecimal(originalRow.get(config.realBalQty2ndField));

            DynamicObject material = originalRow.getDynamicObject(config.materialField);
            // A missing material gives an empty name in the message rather than failing.
            String materialName = material != null ? material.getLocaleString("name").getLocaleValue() : "";

            // seqStr lists the group's row numbers, e.g. "2,5,6", for the messages.
            String seqStr = groupSeqMap.getOrDefault(realbalId, new ArrayList<>())
                    .stream().map(String::valueOf).collect(Collectors.joining(","));

            // compareTo ignores scale, so 10 and 10.00 count as equal; each of the three
            // quantities can add its own message for the same group.
            if (sums[0].compareTo(ogQty) != 0) {
                errMessages.add(ResManager.loadKDString("第{0}行物料“{1}”拆行后数量合计“{2}”与原始库存数量“{3}”不相等，请检查后重新操作。",
                        "MidwayEntryRowSplitHelper_3", "scmc-im-business",
                        new Object[] { seqStr, materialName,
                                sums[0].stripTrailingZeros().toPlainString(),
                                ogQty.stripTrailingZeros().toPlainString() }));
            }
            if (sums[1].compareTo(ogBaseQty) != 0) {
                errMessages.add(ResManager.loadKDString("第{0}行物料“{1}”拆行后基本数量合计“{2}”与原始基本数量“{3}”不相等，请检查后重新操作。",
                        "MidwayEntryRowSplitHelper_4", "scmc-im-business",
                        new Object[] { seqStr, materialName,
                                sums[1].stripTrailingZeros().toPlainString(),
                                ogBaseQty.stripTrailingZeros().toPlainString() }));
            }
            if (sums[2].compareTo(ogQty2nd) != 0) {
                errMessages.add(ResManager.loadKDString("第{0}行物料“{1}”拆行后辅助数量合计“{2}”与原始辅助数量“{3}”不相等，请检查后重新操作。",
                        "MidwayEntryRowSplitHelper_5", "scmc-im-business",
                        new Object[] { seqStr, materialName,
                                sums[2].stripTrailingZeros().toPlainString(),
                                ogQty2nd.stripTrailingZeros().toPlainString() }));
            }
        }

        return errMessages;
    }

    /**
     * 弹出拆分行设置对话框
     */
    public static void showSplitRowDialog(IFormView view, IFormPlugin plugin, String entryKey, String materialField,
            String callbackAction) {
        // The same single-selection check as doSplitRow, so the dialog opens only when a split
        // could proceed.
        EntryGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据进行拆分行。",
                    "MidwayEntryRowSplitHelper_1", "scmc-im-business", new Object[0]));
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("entrykey", entryKey);
        param.put("material", materialField);
        param.put("pluginname", "");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("scmc_entryrowopparam");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("拆分行设置", "MidwayEntryRowSplitHelper_2",
                "scmc-im-business", new Object[0]));
        // The entry key and material field key reach the dialog as one custom parameter map under
        // "param".
        parameter.setCustomParam("param", param);
        // Closing the modal form calls back into the given plugin under callbackAction.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackAction));
        view.showForm(parameter);
    }
}
