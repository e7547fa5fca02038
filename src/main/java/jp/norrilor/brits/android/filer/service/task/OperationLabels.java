/*
 * Maps an operation number to its label string resource: 0 delete, 1 copy, 2 move, 3 extract, 4
 * compress. Any other number gives 0.
 */
package jp.norrilor.brits.android.filer.service.task;

import jp.norrilor.brits.android.filer.app.R;

public class OperationLabels {
	public static int getLabelResId(int operation) {
		int id = 0;
		switch (operation) {
		case 0:
			id = R.string.deleting;
			break;

		case 1:
			id = R.string.copying;
			break;

		case 2:
			id = R.string.moving;
			break;

		case 3:
			id = R.string.extracting;
			break;
			
		case 4:
			id = R.string.compressing;
			break;
		}
		return id;
	}
}
