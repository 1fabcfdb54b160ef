/*
 * Turns its id into one step on the DependencyResolver from getEngine. Each of the four ids first
 * clears its own flag (0 to 3) and then runs the matching step: commitItems, finishStage, runPass
 * or rebuild. Any other id does nothing.
 */
package unnamed;

// Referenced classes of package unnamed:
//            NavigationItem, DependencyResolver

public final class ViewModeCommand extends NavigationItem {

    public ViewModeCommand(PageContext pagecontext, int i) {
        super(pagecontext, i, 4);
    }

    public final void runChildren() {
        // An id outside these four cases falls through to the final return with no effect.
        switch (getId()) {
            case 41106:
                DependencyResolver commitEngine;
                (commitEngine = getEngine()).clearFlag((short) 1);
                commitEngine.commitItems();
                break;

            case 41105:
                DependencyResolver finishEngine;
                (finishEngine = getEngine()).clearFlag((short) 2);
                finishEngine.finishStage();
                return;

            case 41107:
                DependencyResolver passEngine;
                (passEngine = getEngine()).clearFlag((short) 3);
                passEngine.runPass();
                break;

            case 41104:
                DependencyResolver rebuildEngine;
                (rebuildEngine = getEngine()).clearFlag((short) 0);
                rebuildEngine.rebuild();
                return;
        }
        return;
    }
}
