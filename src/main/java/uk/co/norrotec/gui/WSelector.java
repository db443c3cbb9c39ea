package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.SelectionVariable;

/**
 * Widget for selecting a value.
 **/

public class WSelector<T> extends WAbstractComponent<T>
{
    private SelectionVariable<T> model;
    private final JComboBox comboBox;
    private boolean setting;
    private final ValueListener valueListener;
    private ToolTips toolTips;
    private ListCellRenderer renderer;

    /**
     * Create a selector backed by the given model. The model provides the value.
     * If the model has a list model that is an instance of ToolTips, the model
     * will implement tool-tips on items in the list. If this is not wanted, call
     * setToolTips(null) on the new widget.
     * @param label label displayed with the selector
     * @param model_ <code>SelectionVariable</code> - provides value and list of
     * values; if null, a <code>SelectionVariable</code> is created
     **/

    @SuppressWarnings("unchecked")
    public WSelector(String label, SelectionVariable<T> model_)
    {
        // A null model is replaced with an empty SelectionVariable, so model is never null.
        if (model_ == null)
        {
            model_ = new SelectionVariable<T>();
        }
        model = model_;
        ListModel listModel = model.getListModel();
        if (listModel instanceof ToolTips)
        {
            toolTips = (ToolTips) listModel;
        }
        else
        {
            toolTips = null;
        }
	comboBox = new JComboBox();
	comboBox.setModel(model);
	// The original renderer is kept for delegation before the wrapper replaces it.
	renderer = comboBox.getRenderer();
	/* Wrap the default renderer to add per-item tool tips. */
	comboBox.setRenderer(new ListCellRenderer()
	    {
		public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
		    // The delegate's result must be a JComponent for the tool tip to be set.
		    JComponent renderedComponent = (JComponent)
			    renderer.getListCellRendererComponent(list, value,
			    index, isSelected, cellHasFocus);
		    if (toolTips != null)
		    {
		        // Swing renders the closed box's display area with index -1, so getToolTip must
		        // accept -1.
		        renderedComponent.setToolTipText(toolTips.getToolTip(index));
		    }
		    return renderedComponent;
		}
	    }
	);

	initialize(comboBox, label);

        setAlignment(SwingConstants.LEFT);
	setting = false;
	valueListener = new ValueListener()
	{
	    public void valueChanged(ValueEvent event)
	    {
		// setting suppresses the echo of this widget's own setValue. Model changes made elsewhere
		// are still forwarded to listeners.
		if (!setting)
		{
		    listeners.fireValueChanged(event);
		}
	    }
        };
	model.addValueListener(valueListener);
    }

    /**
     * Create a selector backed by the given values.
     * @param label Label displayed with the selector.
     * @param values List of values
     * @param enforceUnique True if only one copy of each value is to be in 
     * the selector
     **/

    public WSelector(String label, ListModel values, boolean enforceUnique)
    {
	this(label, new SelectionVariable<T>(values, enforceUnique));
    }

    /**
     * Change the selection model.
     **/

    public void setModel(SelectionVariable<T> model_)
    {
        if (model_ == model)
        {
            return;
        }
        if (model_ == null)
        {
            model_ = new SelectionVariable<T>();
        }
        // The listener is moved to the new model, so events from the old model no longer reach
        // this widget's listeners.
        model.removeValueListener(valueListener);
        model = model_;
        comboBox.setModel(model);
        ListModel listModel = model.getListModel();
        // Changing the model recomputes toolTips and overrides any earlier setToolTips call.
        if (listModel instanceof ToolTips)
        {
            toolTips = (ToolTips) listModel;
        }
        else
        {
            toolTips = null;
        }
	model.addValueListener(valueListener);
    }

    /**
     * Set the supplier of tool tips for this widget (overrides default from
     * list model of widget, if any).
     **/

    public void setToolTips(ToolTips toolTips_)
    {
        toolTips = toolTips_;
    }

    /**
     * Store the selected value.
     * @param newValue New selected value.
     **/

    public void setValue(T newValue)
    {
	// No value event reaches this widget's listeners for a value it sets itself.
	setting = true;
	model.setValue(newValue);
	setting = false;
    }

    /**
     * Get selected value.
     * @return Selected value.
     **/

    public T getValue()
    {
	return model.getValue();
    }

    /**
     * Set maximum number of rows after which the list of options should
     * scroll. If the number is zero, size the popup list to the number
     * of rows required to show all choices.
     * @param number Number of rows
     **/

    public void setMaximumRowCount(int number)
    {
	if (number == 0)
	{
	    // The size is read now; for example 12 items gives 12 rows. Items added later are not
	    // reflected.
	    number = model.getSize();
	}
        comboBox.setMaximumRowCount(number);
    }

    /**
     * Set the alignment of the combo box.
     * @param alignment Alignment as specified in
     * <code>javax.swing.SwingConstants</code>.
     **/

    public void setAlignment(int alignment)
    {
	ListCellRenderer renderer = comboBox.getRenderer();
	if (renderer instanceof JLabel)
	{
	    ((JLabel) renderer).setHorizontalAlignment(alignment);
	}
    }
}
