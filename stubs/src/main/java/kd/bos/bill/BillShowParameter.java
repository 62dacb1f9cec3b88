// Stand-in for the platform's bill show parameter.
package kd.bos.bill;

import kd.bos.form.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
