package co.midalor.xmlscene.view.impl;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

/** Builds a list row container (tag "tableviewcell"), a row template inside a tableview or grid. */
public class PTableViewCellBuilder extends PRelativeLayoutBuilder {
	@Override
	protected String getDefaultSize() {
		return XMLSceneGlobalConstants.TABLE_VIEW_CELL_DEFAULT_SIZE;
	}
}
