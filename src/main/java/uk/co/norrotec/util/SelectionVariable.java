package uk.co.norrotec.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ToolTips;

/**
 * A variable whose value is chosen from a list of values: the model of a combo box.
 */
public class SelectionVariable<T> extends AbstractListModel<T> implements ComboBoxModel<T>, Variable<T> {
	private static final long serialVersionUID = 1L;
	private final ValueEventSource listeners = new ValueEventSource();
	private final ListModel<T> values;
	private final boolean enforceUnique;
	private final List<T> choices = new ArrayList<T>();
	private T value;

	/**
	 * A selection from an empty list.
	 */
	public SelectionVariable() {
		this(new DefaultListModel<T>(), false);
	}

	/**
	 * A selection from the given values, which start selected at the first of them.
	 * @param values the values to choose from; changes to it show in the choices
	 * @param enforceUnique true to offer each value only once, at its first place in values
	 */
	@SuppressWarnings("unchecked")
	public SelectionVariable(ListModel values, boolean enforceUnique) {
		this.values = values;
		this.enforceUnique = enforceUnique;
		values.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { update(); }
			public void intervalRemoved(ListDataEvent e) { update(); }
			public void contentsChanged(ListDataEvent e) { update(); }
		});
		update();
		value = choices.isEmpty() ? null : choices.get(0);
	}

	private void update() {
		choices.clear();
		for (int i = 0; i < values.getSize(); i++) {
			T v = values.getElementAt(i);
			if (!enforceUnique || !choices.contains(v)) choices.add(v);
		}
		fireContentsChanged(this, 0, Integer.MAX_VALUE);
	}

	/**
	 * @return the list of values given to the constructor; or, when repeats are dropped from a list
	 * with tool tips, a list of the choices giving each the tool tip of its value
	 */
	public ListModel getListModel() {
		return enforceUnique && values instanceof ToolTips ? new ChoiceTips() : values;
	}

	/**
	 * The choices, with the tool tips of the values they come from.
	 */
	private class ChoiceTips extends AbstractListModel<T> implements ToolTips {
		private static final long serialVersionUID = 1L;

		@Override
		public int getSize() {
			return choices.size();
		}

		@Override
		public T getElementAt(int index) {
			return choices.get(index);
		}

		@Override
		public String getToolTip(int index) {
			int i = index;
			if (index >= 0) {
				for (i = 0; !Objects.equals(values.getElementAt(i), choices.get(index)); i++);
			}
			return ((ToolTips) values).getToolTip(i);
		}
	}

	@Override
	public int getSize() {
		return choices.size();
	}

	@Override
	public T getElementAt(int index) {
		return choices.get(index);
	}

	@Override
	public T getValue() {
		return value;
	}

	/**
	 * Select a value (it need not be among the choices). Listeners are told only of a change.
	 */
	@Override
	public void setValue(T newValue) {
		if (Objects.equals(value, newValue)) return;
		value = newValue;
		fireContentsChanged(this, -1, -1);
		listeners.fireValueChanged(this);
	}

	@Override
	public Object getSelectedItem() {
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setSelectedItem(Object item) {
		setValue((T) item);
	}

	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
