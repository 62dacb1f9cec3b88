/*
 * Keeps an entry row's WBS field and project field consistent on a form. queryBdWbs calls the WBS
 * service of the bd application, and the two convertImWBSParam overloads turn its result map into
 * an ImWBSParam. changeWBSWithProject uses that result to set the project of a newly chosen WBS.
 * beforeF7WBS uses it to limit the WBS picker to the row's project. setWBSEnableIfExist and
 * clearWBS lock or empty the WBS cell.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.im.business.pojo.ImWBSParam;

public class ImWBSHelper {
	
    /**
     * 存在WBS字段时将其设为不可编辑
     *
     * @param model
     * @param view
     * @param wbsKey
     * @param rowIndex
     */
    public static void setWBSEnableIfExist(IDataModel model, IFormView view, String wbsKey, int rowIndex) {
        // Forms whose entity lacks the field are left unchanged, so this can be called for any
        // bill.
        final IDataEntityProperty inWBSProperty = model.getDataEntityType().findProperty(wbsKey);
        if (inWBSProperty != null) {
            view.setEnable(Boolean.FALSE, rowIndex, wbsKey);
        }

    }

    /**
     * 清除WBS
     *
     * @param rowIndex
     * @param view
     */
    public static void clearWBS(int rowIndex, IFormView view, String wbsKey) {
        final IDataModel model = view.getModel();
        // The value is set between beginInit and endInit, and the cell is then refreshed
        // explicitly with updateView.
        model.beginInit();
        model.setValue(wbsKey, null, rowIndex);
        model.endInit();

        view.updateView(wbsKey, rowIndex);
    }

    /**
     * WBS变化时更新关联字段(项目)
     *
     * @param newValue
     * @param rowIndex
     * @param view
     */
    public static void changeWBSWithProject(Object newValue, int rowIndex, IFormView view, String projectKey) {
        final IDataModel model = view.getModel();
        // A cleared WBS leaves the row's project as it is.
        if (newValue != null) {
            DynamicObject wbs = (DynamicObject) newValue;
            String wbsNUmber = wbs.getString("number");
            // Looks up by WBS number only and asks for no WBS list; only the project fields of the
            // result are used.
            ImWBSParam param = ImWBSHelper.queryBdWbs(null, wbsNUmber, Boolean.FALSE);
            model.beginInit();
            model.setValue(projectKey, param.getProjectId(), rowIndex);
            model.endInit();

            view.updateView(projectKey, rowIndex);
            StringBuilder stringBuilder = new StringBuilder();
            // Derives the key of the project name field from the project key. Example: project1
            // loses its trailing character and gets name1, giving projectname1, while project
            // becomes projectname. The name field is refreshed only when the form has that
            // control.
            if (projectKey.contains("1")) {
                projectKey =
                        stringBuilder.append(projectKey).deleteCharAt(projectKey.length() - 1).append("name").append("1").toString();
            } else {
                projectKey = stringBuilder.append(projectKey).append("name").toString();
            }

            Control property = view.getControl(projectKey);
            if (property != null) {
                view.updateView(projectKey, rowIndex);
            }
        }
    }

    /**
     * beforeF7WBS 过滤条件
     *
     * @param showParameter
     * @param rowIndex
     * @param model
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int rowIndex, IDataModel model, String projectKey) {
        DynamicObject project = (DynamicObject) model.getValue(projectKey, rowIndex);
        // With no project on the row the filter is null, so the picker is not restricted by
        // project.
        QFilter qFilter = getF7WBSFilter(project);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 根据项目获取WBS
     *
     * @param project
     * @return
     */
    private static QFilter getF7WBSFilter(DynamicObject project) {

        if (project != null) {
            String projectNumber = project.getString("number");
            ImWBSParam param = ImWBSHelper.queryBdWbs(projectNumber, null, Boolean.TRUE);
            // Collects the WBS ids returned for the project, so the picker offers only records
            // whose id is among them.
            List<Long> wbsIds = param.getImWBSList().stream().map(ImWBSParam.ImWBS::getWbsId).collect(Collectors.toList());
            return new QFilter("id", "in", wbsIds);
        }
        return null;
    }

    /**
     * 查询WBS
     *
     * @param projectNumber
     * @return imWBS
     */
    public static ImWBSParam queryBdWbs(String projectNumber, String WBSNumber, Boolean isReturnWBS) {
        // Passes the project number and WBS number as the first two service arguments and null for
        // the remaining three.
        Map<String, Object> resultMap =
                (Map) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService",
                        "queryBdWbs", new Object[]{projectNumber, WBSNumber, null, null, null});
        return convertImWBSParam(resultMap, projectNumber, isReturnWBS);
    }

    /**
     * 将返回的结果转换为ImWBSParam
     *
     * @param dataMap
     * @return ImWBSParam
     */
    private static ImWBSParam convertImWBSParam(final ImWBSParam param, final Map<String, Object> dataMap) {
        // Copies project id, number and name from one result row into the given param, creating a
        // new one when it is null.
        ImWBSParam paramNew = param;
        if (paramNew == null) {
            paramNew = new ImWBSParam();
        }
        paramNew.setProjectId((Long) dataMap.get("projectId"));
        paramNew.setProjectNumber((String) dataMap.get("projectNumber"));
        paramNew.setProjectName((String) dataMap.get("projectName"));
        return paramNew;
    }

    /**
     * 将返回的结果转换为ImWBSParam
     *
     * @param resultMap
     * @return ImWBSParam
     */
    private static ImWBSParam convertImWBSParam(final Map<String, Object> resultMap, String projectNum,
            Boolean isReturnWBS) {
        // An empty result and empty data both give a blank param, while a failed call gives a
        // param built from the project number and the service's error message.
        if (resultMap.isEmpty()) {
            return new ImWBSParam();
        }
        Boolean isSuccess = (Boolean) resultMap.get("success");
        if (!isSuccess) {
            String errorMsg = (String) resultMap.get("errorMsg");
            return new ImWBSParam(projectNum, errorMsg);
        }
        // 获取结果集
        List<Map<String, Object>> data = (List) resultMap.get("data");

        if (data == null || data.isEmpty()) {
            return new ImWBSParam();
        }
        ImWBSParam param = new ImWBSParam(projectNum, null);
        List<ImWBSParam.ImWBS> imWBSList = new ArrayList<>(data.size());
        param.setImWBSList(imWBSList);
        for (Map<String, Object> dataMap : data) {
            // Project fields are filled from a row only while the project number is still unset,
            // so the first row supplies them. WBS entries are added only when isReturnWBS is true;
            // otherwise the list stays empty.
            if (param.getProjectNumber() == null) {
                convertImWBSParam(param, dataMap);
            }
            if (!isReturnWBS) {
                continue;
            }
            ImWBSParam.ImWBS wbs = new ImWBSParam.ImWBS();
            wbs.setWbsId((Long) dataMap.get("wbsId"));
            wbs.setWbsNumber((String) dataMap.get("wbsNumber"));
            wbs.setWbsName((String) dataMap.get("wbsName"));

            imWBSList.add(wbs);
        }

        return param;
    }

}
