package co.midalor.sdk.ui.scenes;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import co.midalor.xmlscene.view.impl.PCustomLayout;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

public class GGGameCellView extends PCustomLayout
{
	
	private enum ViewType
	{
		def,
		expanded;
	}
	
	public static class Builder extends PRelativeLayoutBuilder
	{
		public static final String IMPLEMENTER_NAME = "GGGameCell";
		@Override
		protected PCustomLayout createNewView(Context context)
		{
			GGGameCellView cell = new GGGameCellView(context);
			// The pager inside takes focus, which would keep the list from seeing taps on the row
			cell.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			return cell;
		}
		
	}
 
	/**
     * Constructor to use when creating a view from code.
     */
    public GGGameCellView(Context context)
    {
        super(context);
    }

    /**
     * Constructor that is called when inflating from XML.
     */
    public GGGameCellView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor that is called when inflating from XML.
     */
    public GGGameCellView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
	/**
	 * Null or empty gives "def". "def" or any unrecognized string gives "expanded". "expanded"
	 * gives an empty string.
	 */
	public static String getToggledType(String itemType)
    {
       if(TextUtils.isEmpty(itemType))
       {
    	   return ViewType.def.name();
       }
       
       ViewType viewType = getTypeByString(itemType);
       String name = "";
       if(viewType == ViewType.def)
       {
    	   name = ViewType.expanded.name();
       }
       
	return name;
    }
	
	/**
	 * Matching ignores case; an unknown name falls back to def.
	 */
	private static ViewType getTypeByString(String itemType)
	{
		for(ViewType t : ViewType.values())
		{
			if(t.name().equalsIgnoreCase(itemType))
			{
				return t;
			}
		}
		
		return ViewType.def;
	}
	
}
