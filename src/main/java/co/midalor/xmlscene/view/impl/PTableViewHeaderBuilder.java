package co.midalor.xmlscene.view.impl;

/** Builds a list header container (tag "tableviewheader", a child of tableview). */
public class PTableViewHeaderBuilder extends PRelativeLayoutBuilder {
}
