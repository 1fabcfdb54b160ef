/*
 * Drives the phases of a form model, each started by event codes 3 to 6 or by a direct call:
 * rebuild, commit, finish and a processing pass. Rebuild gathers bindings from ItemList children,
 * builds a dependency graph and sorts the bindings topologically into sortedItems. Commit
 * evaluates those in order, then the staged bindings. A pass walks the document's nodes through
 * process() and turns the pending flag bits into events. Phases run on the loader thread only. Any
 * of events 23 to 26 marks the resolver dead, and from then on every phase method does nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DependencyResolver extends FormElement {

	/**
	 * setFlag(n) sets bit n here, and dispatchFlags turns bits 0 to 3 into events 3 to 6.
	 */
	private short pendingPhases = 0;

	/**
	 * Set of bindings of any kind other than 4. A duplicate is refused and raises event 23.
	 */
	private ObjectSet pendingStage;
	/**
	 * Kind-4 bindings keyed by anchor node. It exists only from prepareRebuild until the end of
	 * rebuild.
	 */
	private Hashtable itemsByKey = null;
	/**
	 * Replaced on every runPass, which hands the old map to process(). onNodeChanged writes 15 for
	 * each changed node.
	 */
	private CompactHashMap refCounts = null;
	private ObjectSet listeners = null;
	/**
	 * Nodes changed since the last commit. Rebuild sets it to null, so the next commit evaluates
	 * the sorted bindings with null.
	 */
	private ObjectSet snapshot = null;
	private RuleBinding[] sortedItems;
	private int pendingCount;
	/**
	 * pendingTargets and pendingFlags are parallel arrays, and pendingCount entries of each are in
	 * use.
	 */
	private Node[] pendingTargets;
	private short[] pendingFlags;
	private boolean rebuilt = false;
	private boolean started = false;
	private boolean dead = false;
	/**
	 * runBatch starts this at 1 and adds 1 for each importer it activates. The batch finishes only
	 * when endBatch brings it back to 0.
	 */
	private int nestingDepth;

	public DependencyResolver(PageContext ctx) {
		super(ctx, 41084, 1);
	}

	/**
	 * Reacts only when the given importer is the first child with name index 41085. Bit 0x20 makes
	 * the next process call add flag 2.
	 */
	public final void onInstanceSet(ContactsImporter importer) {
		Node trigger = findChildByNameIndex(41085);
		if (trigger == importer) {
			formFlags |= 0x20;
			value = importer.model.findFirstChildElement();
		}
	}

	public final void process(FormElement element, ViewState state, CompactHashMap counts,
			int flags) {
		if ((formFlags & 0x20) != 0) {
			formFlags &= ~0x20;
			super.process(element, state, counts, flags | 2);
			return;
		}
		super.process(element, state, counts, flags);
	}

	/**
	 * Capacity starts at 2 and doubles when full. For example, a third add copies two entries into
	 * arrays of length 4.
	 */
	public final void addPending(FormElement element, short flags) {
		if (pendingTargets == null) {
			pendingTargets = new Node[2];
			pendingFlags = new short[2];
			pendingCount = 0;
		} else if (pendingTargets.length == pendingCount) {
			Node[] oldTargets = pendingTargets;
			short[] oldFlags = pendingFlags;
			pendingTargets = new Node[pendingCount * 2];
			pendingFlags = new short[pendingCount * 2];
			System.arraycopy(oldTargets, 0, pendingTargets, 0, pendingCount);
			System.arraycopy(oldFlags, 0, pendingFlags, 0, pendingCount);
		}
		pendingTargets[pendingCount] = element;
		pendingFlags[pendingCount++] = flags;
	}

	/**
	 * The arrays are detached before any event is dispatched, so a handler that calls addPending
	 * starts a fresh list instead of growing the one being read. Each set bit yields one event, in
	 * the fixed order below.
	 */
	private final void flushPending() {
		if (pendingTargets != null) {
			int count = pendingCount;
			short[] flags = pendingFlags;
			Node[] targets = pendingTargets;
			pendingTargets = null;
			pendingFlags = null;
			for (int i = 0; i < count; i++) {
				boolean valueChanged = (flags[i] & 1) != 0;
				boolean readonly = (flags[i] & 2) != 0;
				boolean readwrite = (flags[i] & 4) != 0;
				boolean disabled = (flags[i] & 0x100) != 0;
				boolean enabled = (flags[i] & 0x80) != 0;
				boolean valid = (flags[i] & 0x20) != 0;
				boolean invalid = (flags[i] & 0x40) != 0;
				boolean optional = (flags[i] & 8) != 0;
				boolean required = (flags[i] & 0x10) != 0;
				if (valueChanged)
					targets[i].dispatchEvent(Document.createGroup(12));
				if (readonly)
					targets[i].dispatchEvent(Document.createGroup(33));
				if (readwrite)
					targets[i].dispatchEvent(Document.createGroup(34));
				if (disabled)
					targets[i].dispatchEvent(Document.createGroup(32));
				if (enabled)
					targets[i].dispatchEvent(Document.createGroup(31));
				if (valid)
					targets[i].dispatchEvent(Document.createGroup(27));
				if (invalid)
					targets[i].dispatchEvent(Document.createGroup(28));
				if (optional)
					targets[i].dispatchEvent(Document.createGroup(30));
				if (required)
					targets[i].dispatchEvent(Document.createGroup(29));
			}
		}
	}

	/**
	 * Kind-4 bindings need itemsByKey, so they can be registered only during a rebuild. A binding
	 * with no anchor is dropped. A second binding for the same anchor replaces the first and
	 * raises event 23.
	 */
	public final void registerItem(RuleBinding binding) {
		if (binding.kind == 4) {
			Node anchor;
			if ((anchor = TextUtil.findAnchor(binding.target)) != null) {
				Object prev = itemsByKey.put(anchor, binding);
				if (prev != null) {
					dispatchEvent(Document.createGroup(23));
				}
			}
			return;
		}
		if (!pendingStage.add(binding)) {
			dispatchEvent(Document.createGroup(23));
			return;
		}
	}

	/**
	 * Clears the previous model, opens a new anchor table, then lets each ItemList child lay out
	 * its children against this resolver.
	 */
	private final void prepareRebuild() {
		clearItems();
		itemsByKey = new Hashtable();
		ViewState state = new ViewState();
		for (Node node = findChildByNameIndex(41087); node != null; node = node.findNextSibling(41087))
			((ItemList) node).layoutChildren(this, state);
	}

	/**
	 * Clears the model properties on every staged target and the layout of every ItemList child,
	 * then leaves an empty stage.
	 */
	private final void clearItems() {
		if (pendingStage != null) {
			Object[] entries = pendingStage.table;
			int len = entries.length;
			for (int i = 0; i < len; i++) {
				if (entries[i] != null)
					((RuleBinding) entries[i]).target.clearModelProperties();
			}
		}
		for (Node node = getFirstChild(); node != null; node = node.getNext()) {
			if (node.getId() == 41087) {
				((ItemList) node).clearLayout();
			}
		}
		pendingStage = new ObjectSet();
	}

	/**
	 * Off the loader thread, it posts the step to the engine and returns false, and the caller
	 * then skips its work. The step numbers match the event codes that handleEvent maps back to
	 * each phase.
	 */
	private final boolean guardStep(int step) {
		PageEngine engine;
		PageContext pctx = (PageContext) document;
		engine = pctx.m_browser;
		if (!engine.isLoaderThread()) {
			engine.post(this, step);
			return false;
		}
		return true;
	}

	public final void rebuild() {
		if (!dead && guardStep(3)) {
			prepareRebuild();
			// for every node, the list of nodes whose bindings depend on it
			Hashtable incoming = new Hashtable();
			// Holds, for each anchor, the number of its dependencies not yet sorted. Plain
			// dependencies get an entry of 0 unless they are anchors themselves.
			CompactHashMap counts = new CompactHashMap();
			ViewState state = new ViewState(true);
			Enumeration bindings = itemsByKey.elements();

			while (bindings.hasMoreElements()) {
				RuleBinding binding = (RuleBinding) bindings.nextElement();
				state.setNode(binding.target, binding.getPosition(), binding.getSize());
				// applyTo fills state.buffer with the nodes this binding depends on, and the loop
				// below reads them back.
				binding.applyTo(state);
				int refsFromTarget = 0;
				Node anchor = TextUtil.findAnchor(binding.target);
				Object[] entries = state.buffer.table;
				int len = entries.length;

				for (int i = 0; i < len; i++) {
					Node dependency;
					if ((dependency = (Node) entries[i]) != null) {
						++refsFromTarget;
						ListCell cell = (ListCell) incoming.get(dependency);
						incoming.put(dependency, new ListCell(anchor, cell));
						counts.getOrPut(dependency, 0);
						binding.addDependency(dependency);
					}
				}
				// Suppose binding A depends on B and C. Then incoming[B]=[A], incoming[C]=[A] and
				// counts[A]=2. put replaces any 0 that getOrPut stored when A was seen earlier as
				// a dependency.
				counts.put(anchor, refsFromTarget);
			}

			// order the bindings so that each one comes after the nodes it depends on
			int idx = 0;
			Vector queue = new Vector();
			sortedItems = new RuleBinding[itemsByKey.size()];
			Object[] keys = counts.keys;
			int len = keys.length;

			// Nodes with no pending dependencies seed the queue. Only those that anchor a binding
			// take a slot in sortedItems.
			for (int i = 0; i < len; i++) {
				Node node;
				if ((node = (Node) keys[i]) != null && counts.valueAt(i) == 0) {
					queue.addElement(node);
					RuleBinding binding;
					if ((binding = (RuleBinding) itemsByKey.get(node)) != null) {
						sortedItems[idx] = binding;
						++idx;
					}
				}
			}

			// The queue is used as a stack. A dependent whose count is 1 is losing its last
			// dependency, so it becomes ready. Tracing the example: popping B lowers A from 2 to
			// 1, and popping C makes A ready.
			while (!queue.isEmpty()) {
				Node node = (Node) queue.lastElement();
				queue.removeElementAt(queue.size() - 1);

				for (ListCell cell = (ListCell) incoming.remove(node); cell != null; cell = cell.next) {
					int count;
					if ((count = counts.getValue(cell.value)) == 1) {
						queue.addElement(cell.value);
						RuleBinding binding;
						if ((binding = (RuleBinding) itemsByKey.get(cell.value)) != null) {
							sortedItems[idx] = binding;
							++idx;
						}
					} else {
						counts.put(cell.value, count - 1);
					}
				}
			}

			// A short count means some bindings never reached zero, because their dependencies
			// form a cycle. This throws an Error, not an exception.
			if (idx != sortedItems.length) {
				throw new Error("cycle dependency " + idx + " "
						+ sortedItems.length);
			}

			// With rebuilt set, the next commit passes null to the staged bindings and the next
			// pass adds flag 0x20.
			itemsByKey = null;
			snapshot = null;
			listeners = null;
			rebuilt = true;
		}
	}

	/**
	 * Bindings are evaluated in dependency order first, then the staged ones. Afterwards a new
	 * snapshot starts collecting changes through onNodeChanged.
	 */
	public final void commitItems() {
		if (!dead && guardStep(4)) {
			int len = sortedItems.length;

			for (int i = 0; i < len; i++) {
				sortedItems[i].evaluate(snapshot);
			}

			Object[] entries = pendingStage.table;
			len = entries.length;

			for (int i = 0; i < len; i++) {
				if (entries[i] != null) {
					((RuleBinding) entries[i]).evaluate(rebuilt ? null : snapshot);
				}
			}

			snapshot = new ObjectSet();
		}
	}

	public final void finishStage() {
		if (!dead) {
			guardStep(5);
		}
	}

	/**
	 * Every node gets the previous refCounts while a new map gathers changes made during the pass.
	 * Flag 0x40 is set on the first pass only, and 0x20 on the first pass after a rebuild.
	 */
	public final void runPass() {
		if (!dead && guardStep(6)) {
			CompactHashMap previous = refCounts;
			refCounts = new CompactHashMap();
			Document doc = document;
			Node node = null;
			boolean visited = false;
			ViewState state = new ViewState();

			while ((node = AxesWalker.findNextNode(doc, node, visited)) != null) {
				try {
					visited = true;
					((FormElement) node).process(this, state, previous, (started ? 0
							: 0x40) | (rebuilt ? 0x20 : 0));
				} catch (NullPointerException ex) {
				}
			}

			started = true;
			rebuilt = false;
			// Pending events are sent only after every node has been processed. The host view, if
			// there is one, is refreshed after that.
			flushPending();
			BrowserView view;
			if ((view = PageEngine.getHost()) != null) {
				view.refresh();
			}
		}
	}

	/**
	 * Only change type 0 counts. The node is recorded in each tracking structure that currently
	 * exists.
	 */
	public final void onNodeChanged(short type, Node node) {
		if (type == 0 && !dead) {
			if (refCounts != null) {
				refCounts.put(node, 15);
			}

			if (snapshot != null) {
				snapshot.add(node);
			}

			if (listeners != null) {
				listeners.add(node);
			}
		}
	}

	/**
	 * endBatch at the end releases the batch's own count. The final work therefore waits until
	 * endBatch has been called once more for each importer activated here.
	 */
	private void runBatch() {
		nestingDepth = 1;

		for (Node node = findChildByNameIndex(41085); node != null
				&& !dead; node = node.findNextSibling(41085)) {
			++nestingDepth;
			((ContactsImporter) node).activate();
		}

		endBatch();
	}

	/**
	 * At zero, if the first importer has a model, its first element becomes the value and rebuild,
	 * commitItems and finishStage run in that order. The engine's pending count for this page is
	 * decremented whether or not that happens.
	 */
	public final void endBatch() {
		--nestingDepth;
		if (nestingDepth == 0) {
			ContactsImporter importer = (ContactsImporter) findChildByNameIndex(41085);
			if (importer != null) {
				Document src = importer.model;
				if (src != null) {
					value = src.findFirstChildElement();
					rebuild();
					commitItems();
					finishStage();
				}
			}

			PageContext pctx = (PageContext) document;
			pctx.m_browser.decrementPending(pctx);
		}
	}

	public final void setFlag(short bit) {
		// For example, setFlag(2) sets bit value 4.
		pendingPhases |= 1 << bit;
	}

	public final void clearFlag(short bit) {
		pendingPhases &= ~(1 << bit);
	}

	/**
	 * Each bit is cleared before its event goes out, so a handler that sets it again leaves a new
	 * request pending.
	 */
	public final synchronized void dispatchFlags() {
		if (!dead) {
			if ((pendingPhases & 1) != 0) {
				clearFlag((short) 0);
				dispatchEvent(Document.createGroup(3));
			}

			if ((pendingPhases & 2) != 0) {
				clearFlag((short) 1);
				dispatchEvent(Document.createGroup(4));
			}

			if ((pendingPhases & 4) != 0) {
				clearFlag((short) 2);
				dispatchEvent(Document.createGroup(5));
			}

			if ((pendingPhases & 8) != 0) {
				clearFlag((short) 3);
				dispatchEvent(Document.createGroup(6));
			}
		}
	}

	/**
	 * Unlike sendClose and sendAbort, this accepts null.
	 */
	public static final void sendError(DependencyResolver target) {
		if (target != null) {
			target.dispatchEvent(Document.createGroup(23));
		}
	}

	public static final void sendClose(DependencyResolver target) {
		target.dispatchEvent(Document.createGroup(24));
	}

	public static final void sendAbort(DependencyResolver target) {
		target.dispatchEvent(Document.createGroup(25));
	}

	/**
	 * Sends the phase events at once. setPhaseFlags records the same phases for dispatchFlags
	 * instead.
	 */
	public final void requestPhases(boolean rebuild) {
		if (rebuild) {
			dispatchEvent(Document.createGroup(3));
		}

		dispatchEvent(Document.createGroup(4));
		dispatchEvent(Document.createGroup(5));
		dispatchEvent(Document.createGroup(6));
	}

	public final void setPhaseFlags(boolean rebuild) {
		if (rebuild) {
			setFlag((short) 0);
		}

		setFlag((short) 1);
		setFlag((short) 2);
		setFlag((short) 3);
	}

	public final boolean isAlive() {
		return !dead;
	}

	public final void handleEvent(XFormsEvent event) {
		super.handleEvent(event);
		switch (event.code) {
		case 2:
			for (RefreshElement refresher = (RefreshElement) findChildByNameIndex(41124); refresher != null; refresher = (RefreshElement) refresher
					.findNextSibling(41124)) {
				refresher.checkRefresh();
			}
			break;
		case 3:
			rebuild();
			break;
		case 4:
			commitItems();
			break;
		case 5:
			finishStage();
			break;
		case 6:
			runPass();
			break;
		case 19:
			ResponseHandler.handleResponse(event);
			break;
		case 20:
			runBatch();
			break;
		case 23:
		case 24:
		case 25:
		// After markDead, every phase method returns at once. If this page is the engine's current
		// document, the engine handles it through errorAndRefresh(5). Otherwise the screen
		// listener is told once and then cleared.
		case 26: {
			markDead();
			PageContext pctx = (PageContext) document;
			PageEngine engine = pctx.m_browser;
			if (pctx == engine.document) {
				engine.errorAndRefresh(5);
				break;
			}
			if (pctx.screenListener != null) {
				pctx.screenListener.onShow();
				pctx.screenListener = null;
			}
			break;
		}
		case 46:
			ResponseHandler.handleResponse(event);
			break;
		default:
			break;
		}
	}

	private void markDead() {
		dead = true;
	}
}
