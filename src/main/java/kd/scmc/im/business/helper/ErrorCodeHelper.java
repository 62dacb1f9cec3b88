/*
 * Shows a configured error-code message on a form view. It first fills %s placeholders in the
 * description from optional arguments, then picks a notification, message box or confirm dialog
 * from the msgBox and msgType codes. Enum-typed options arrive as strings holding ordinal
 * positions, which are parsed and used as indexes into the enum's values().
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 错误码替换帮助类
 * 
 */
public class ErrorCodeHelper {
	/**
	 * Used both to detect placeholders and as filler text for missing arguments.
	 */
	private static final String REPLACE_SIGN = "%s";
	
	/**
	 * @Description  按错误码配置在界面上弹出提示
	 * @param description 错误码说明
	 * @param msgBox 弹框类型(n=notice,m=msgbox,c=confirm)
	 * @param msgType 消息类型(succ=成功通知,tip=温馨提示,error=错误通知)
	 * @param messageType 信息类型(MessageTypes枚举序号)
	 * @param detail 详细信息
	 * @param duration 显示时间(秒)
	 * @param callBackID 回调ID
	 * @param btnoption 按钮(MessageBoxOptions枚举序号)
	 * @param confirmtype 确认类型(ConfirmTypes枚举序号)
	 * @param formPlugin 插件对象
	 */
	@SdkDeprecated
	public static void showErrorCode(String description, String msgBox, String msgType, String messageType,
			String detail, int duration, String callBackID, String btnoption, String confirmtype, AbstractFormPlugin formPlugin){
		// Passing null args skips placeholder substitution, so the description is shown as it is.
		showErrorCode(description, msgBox, msgType, messageType, detail, duration, callBackID, btnoption, confirmtype, null, formPlugin);
	}
	
	/**
	 * @Description  按错误码配置在界面上弹出提示
	 * @param description 错误码说明
	 * @param msgBox 弹框类型(n=notice,m=msgbox,c=confirm)
	 * @param msgType 消息类型(succ=成功通知,tip=温馨提示,error=错误通知)
	 * @param messageType 信息类型(MessageTypes枚举序号)
	 * @param detail 详细信息
	 * @param duration 显示时间(秒)
	 * @param callBackID 回调ID
	 * @param btnoption 按钮(MessageBoxOptions枚举序号)
	 * @param confirmtype 确认类型(ConfirmTypes枚举序号)
	 * @param args 需要替换错误码变量
	 * @param formPlugin 插件对象
	 */
	public static void showErrorCode(String description, String msgBox, String msgType, String messageType,
			String detail, int duration, String callBackID, String btnoption, String confirmtype,Object[] args, AbstractFormPlugin formPlugin){
		IFormView view = formPlugin.getView();
		String msg = description;
		if(args!=null && args.length > 0&& description.indexOf(REPLACE_SIGN) != -1){

			// Counts placeholders with split and limit -1 so that trailing empty pieces are kept.
			// For example, "a %s b %s" splits into three pieces, giving 2.
			int split = description.split(REPLACE_SIGN, -1).length - 1;//描述中需要替换的占位符数量

			int param = args.length;//传进来需要替换内容的数量

			Object[] newArgs = new Object[split];
			
			// Too few arguments: the missing ones are filled with the literal %s, so String.format
			// leaves those placeholders visible. For example, 2 placeholders and the single
			// argument x format "a %s b %s" as "a x b %s".
			if(split > param) {
				System.arraycopy(args, 0, newArgs, 0, param);
				for (int j = param; j < split; j++) {
					newArgs[j] = REPLACE_SIGN;
				}
				args = newArgs;
			}else if(split < param){
				// Too many arguments: only the first split arguments are kept.
				System.arraycopy(args, 0, newArgs, 0, split);
			}else {
				newArgs = args;
			}
			msg = String.format(description, newArgs);
		}
		if("n".equals(msgBox)){
			if("succ".equals(msgType)){
				// A duration of 0 or 2 uses the overload without a duration. Any other value is
				// converted from seconds to milliseconds, so 5 becomes 5000.
				if((duration != 0) && (duration != 2)){
					view.showSuccessNotification(msg, Integer.valueOf(duration * 1000));
				}else{
					view.showSuccessNotification(msg);
				}
			}else if("tip".equals(msgType)){
				// For tips, the overload without a duration is used for 0 or 3.
				if((duration != 0) && (duration != 3)){
					view.showTipNotification(msg, Integer.valueOf(duration * 1000));
				}else{
					view.showTipNotification(msg);
				}
			}else if("error".equals(msgType)){
				// Error notifications ignore the duration.
				view.showErrorNotification(msg);
			}
		}else if("m".equals(msgBox)){
			if(("succ".equals(msgType)) || ("tip".equals(msgType))){
				if(StringUtils.isBlank(messageType)){
					view.showMessage(msg);
				}else{
					MessageTypes[] messageTypes = MessageTypes.values();
					// messageType is an ordinal of MessageTypes. A non-numeric string throws
					// NumberFormatException, and an out-of-range number throws
					// ArrayIndexOutOfBoundsException.
					int messageIndex = Integer.parseInt(messageType);
					if(StringUtils.isBlank(callBackID)){
						view.showMessage(msg, detail, messageTypes[messageIndex]);
					}else{
						// With a callback ID, the listener routes the user's answer back to
						// formPlugin under that ID. The detail text is not shown in this branch.
						ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callBackID, formPlugin);
						view.showMessage(msg, messageTypes[messageIndex], confirmCallBackListener);
					}
				}
			}else if("error".equals(msgType)){
				view.showErrMessage(msg, detail);
			}
		}else if("c".equals(msgBox)){
			// btnoption and confirmtype must both be numeric ordinals here, even when no callback
			// is set, or parsing throws.
			int boxIndex = Integer.parseInt(btnoption);
			MessageBoxOptions[] messageBoxOptions = MessageBoxOptions.values();
			MessageBoxOptions messageBoxOption = messageBoxOptions[boxIndex];
			int confirmIndex = Integer.parseInt(confirmtype);
			if(StringUtils.isBlank(callBackID)){
				view.showConfirm(msg, messageBoxOption);
			}else{
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callBackID, formPlugin);
				if(StringUtils.isBlank(Integer.valueOf(confirmIndex))){
					view.showConfirm(msg, messageBoxOption, confirmCallBackListener);
				}else{
					ConfirmTypes[] confirmTypes = ConfirmTypes.values();
					ConfirmTypes confirmType = confirmTypes[confirmIndex];
					if(StringUtils.isBlank(detail)){
						view.showConfirm(msg, messageBoxOption, confirmType, confirmCallBackListener);
					}else{
						view.showConfirm(msg, detail, messageBoxOption, confirmType, confirmCallBackListener);
					}
				}
			}
		}
	}

}
