/*
 * Runs page loading on one worker thread that drains taskQueue, a list of (value, kind) pairs, and
 * dispatches each pair by its kind code. post and enqueue feed that queue unless LoadQueue takes
 * the task. A load goes queueLoad, a kind 11 fetch, onResult and loadInto, a kind 1 startDocument,
 * and then kind 2 once pendingCount reaches zero. The last step ends in onLoad, which records
 * history and swaps the shown document. host, session and instance are static and shared, and
 * enqueue drops every task until launch sets host.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import ralvenia.RalveniaBrowser;

public final class PageEngine implements Runnable, LoadListener, ScreenListener
{
  public static long startTimeSeconds;
  private static final Hashtable mimeTypes;
  public static HttpConnector session;
  private static BrowserView host;
  public PageContext document;
  public ConstantPool constantPool;
  /**
   * Work left before a started document may finish. startDocument sets it, and decrementPending
   * posts kind 2 when it reaches zero.
   */
  private int pendingCount;
  /**
   * Pending tasks. It is also the monitor that the worker waits on and that enqueue, stop and
   * shutdownLoader notify.
   */
  private NodeList taskQueue;
  private boolean running;
  private Thread thread;
  public String pageUrl;
  private TypedKey pendingRequest;
  /**
   * True while the worker handles a task. enqueue skips notify then, because the worker checks the
   * queue again before it waits.
   */
  private boolean busy;
  /**
   * The pair being dispatched, null between tasks; cancel reads it to stop a running load.
   */
  private KeyIndexPair currentTask;
  /**
   * Visited-page history, capped by pushHistory at 9 entries.
   */
  private NodeList navigationQueue;
  public static PageEngine instance;
  private LoadQueue scheduler;
  /**
   * When TRUE, run skips the idle garbage collection.
   */
  private Boolean gcSuspended;
  private long lastActivityTime;
  private CacheIndex cacheIndex;
  
  static
  {
    PageEngine.startTimeSeconds = System.currentTimeMillis() / 1000L;
    mimeTypes = new Hashtable();
    PageEngine.mimeTypes.put(".png", "image/png");
    PageEngine.mimeTypes.put(".pxml", "application/pxml");
    FixedPoint.setPrecision(24);
  }
  
  public PageEngine(ConstantPool constantPool)
  {
    this.taskQueue = new NodeList();
    this.running = true;
    this.busy = false;
    this.navigationQueue = new NodeList();
    this.gcSuspended = KeyMap.FALSE_VALUE;
    this.cacheIndex = CacheIndex.getInstance();
    this.constantPool = constantPool;
    PageEngine.instance = this;
  }
  
  /**
   * The statics, cache index and cookie store are set up first, then the worker thread starts,
   * then the scheduler is created and initialized.
   */
  public final void launch(HttpConnector httpConnector, BrowserView host) throws IOException
  {
    PageEngine.session = httpConnector;
    PageEngine.host = host;
    this.cacheIndex.load(this);
    HttpConnector.cookieStore.load();
    (this.thread = new Thread(this)).start();
    this.scheduler = new LoadQueue(this);
    this.scheduler.initialize();
  }
  
  public final void loadStartPage() throws IOException
  {
    this.queueLoad(new HttpRequest(new Uri(this.pageUrl), this));
  }
  
  public final void retryPending() {
    if (this.pendingRequest != null) {
      this.onLoadStarted(this.pendingRequest);
      this.pendingRequest.accept(this);
    }
  }
  
  private void queueLoad(final HttpRequest state) throws IOException
  {
    // onLoadStarted stores the new key as pendingRequest, and that key is posted as kind 11 so the
    // fetch runs on the worker thread.
    this.onLoadStarted(new TypedKey(this, state, 1));
    this.post(this.pendingRequest, 11);
  }
  
  public final void onLoadStarted(final TypedKey pendingRequest) {
    if (this.getHost() != null) {
      final BrowserView host = this.getHost();
      pendingRequest.state.getUri().toString();
      host.showProgress();
    }
    this.pendingRequest = pendingRequest;
  }
  
  public final void onError(final TypedKey typedKey) {
    if (this.getHost() != null) {
      final BrowserView host = this.getHost();
      typedKey.state.getUri().toString();
      host.hideProgress();
    }
    // When no document was ever shown, the bundled default is loaded so there is a document to
    // send the group 46 event to.
    if (this.document == null) {
      this.loadDefaultDocument();
    }
    if (this.document != null) {
      final XFormsEvent group = Document.createGroup(46);
      this.document.getController().dispatchEvent(group);
    }
    this.refreshScheduler();
  }
  
  public final void refreshScheduler() {
    this.scheduler.resume();
  }
  
  public final void onResult(final Object o, final TypedKey typedKey) {
    this.loadInto(this, (PageContext)o, typedKey.state);
  }
  
  public final void loadInto(final ScreenListener listener, final PageContext pageContext, final HttpRequest httpRequest) {
    // Nothing happens once the host is canceled. The page is posted as kind 1 to start on the
    // worker, and its URI fragment is then applied.
    if (!PageEngine.host.canceled) {
      pageContext.screenListener = listener;
      this.post(pageContext, 1);
      pageContext.parseProperties(httpRequest.getUri().fragment);
      pageContext.schema.fragment = httpRequest.getUri().fragment;
    }
  }
  
  private void commitRequest(final PageContext pageContext) {
    if (this.pendingRequest != null) {
      // History records the loaded page's schema rather than the requested URI. Afterwards
      // pendingRequest is null, so retryPending does nothing.
      this.pendingRequest.state.uri = pageContext.schema;
      this.pushHistory(this.pendingRequest);
      this.clearPendingRequest();
    }
  }
  
  public final void clearPendingRequest() {
    this.pendingRequest = null;
  }
  
  public static void reportError(final Exception ex, final String s) {
    if (s != null) {
      RalveniaBrowser.logScreen.println(s);
    }
    // Without a host there is no progress to hide, so the stack trace is printed instead.
    if (PageEngine.host != null) {
      PageEngine.host.hideProgress();
    }
    else {
      ex.printStackTrace();
    }
  }
  
  public final HttpRequest newLoad(final Uri uri) throws IOException {
    return new HttpRequest(uri, this);
  }
  
  public static final BrowserView getHost() {
    return PageEngine.host;
  }
  
  private void startDocument(final PageContext pageContext) {
    pageContext.m_browser = this;
    final XFormsEvent group = Document.createGroup(20);
    // Starts at 1 for this call itself and gains 1 when a controller gets the group 20 event. With
    // no controller the decrement brings it to 0 and posts kind 2 at once. With a controller it
    // stays at 1 until another decrementPending call.
    this.pendingCount = 1;
    final DependencyResolver controller;
    if ((controller = pageContext.getController()) != null) {
      ++this.pendingCount;
      controller.dispatchEvent(group);
    }
    this.decrementPending(pageContext);
  }
  
  private static boolean checkAlive(final PageContext pageContext) {
    final XFormsEvent group = Document.createGroup(1);
    final DependencyResolver controller = pageContext.getController();
    final boolean alive = controller != null && controller.isAlive();
    if (controller != null && controller.isAlive()) {
      controller.dispatchEvent(group);
      controller.runPass();
    }
    return alive;
  }
  
  public final void decrementPending(final PageContext pageContext) {
    --this.pendingCount;
    // Only the step to exactly zero posts the finish task.
    if (this.pendingCount == 0) {
      this.post(pageContext, 2);
    }
  }
  
  public final boolean isLoaderThread() {
    return this.thread == Thread.currentThread();
  }
  
  public final void post(final Object o, final int n) {
    this.enqueue(o, n, false);
  }
  
  private void enqueue(final Object value, final int n, final boolean b) {
    // Tasks are dropped while there is no host or loading is canceled. If LoadQueue says the kind
    // needs its own thread and accepts it, the worker queue is bypassed. b true puts the task at
    // the front, which dispatch uses to requeue an interrupted task.
    if (PageEngine.host == null) {
      return;
    }
    if (PageEngine.host.canceled) {
      return;
    }
    if (LoadQueue.needsThread(value, n) && this.scheduler.enqueue(value, n, b)) {
      return;
    }
    final KeyIndexPair keyIndexPair = new KeyIndexPair(value, n);
    synchronized (this.taskQueue) {
      if (b) {
        this.taskQueue.prepend(keyIndexPair);
      }
      else {
        this.taskQueue.append(keyIndexPair);
      }
    }
    if (!this.busy) {
      synchronized (this.taskQueue) {
        this.taskQueue.notify();
      }
    }
  }
  
  public final void run() {
    // Set again after each task, so at most one garbage collection runs per idle stretch.
    boolean collectGarbage = true;
    while (this.running) {
      try {
        Object value = null;
        // Only taking the task happens under the lock. dispatch runs outside it, so tasks can post
        // more work without blocking.
        synchronized (this.taskQueue) {
          if (this.taskQueue.size > 0) {
            value = this.taskQueue.removeFirst();
          }
          if (value != null) {
            this.busy = true;
          }
        }
        if (value != null && PageEngine.host != null && !PageEngine.host.canceled) {
          this.currentTask = (KeyIndexPair)value;
          // The scheduler may hand back a different pair than the one removed, and that pair is
          // the one dispatched.
          final KeyIndexPair nextTask = this.scheduler.nextTask(this.taskQueue, (KeyIndexPair)value);
          this.dispatch(nextTask.value, nextTask.index);
          this.lastActivityTime = System.currentTimeMillis();
          collectGarbage = true;
          this.currentTask = null;
        }
        synchronized (this.taskQueue) {
          if (this.taskQueue.size == 0 && this.running) {
            this.busy = false;
            // An empty queue ends a cancel: progress is hidden and the flag is cleared, so new
            // tasks are accepted again.
            if (PageEngine.host != null && PageEngine.host.canceled) {
              PageEngine.host.hideProgress();
              PageEngine.host.canceled = false;
            }
            synchronized (this.gcSuspended) {
              final long currentTimeMillis = System.currentTimeMillis();
              // collect garbage once after the loader has been idle for a second
              if (collectGarbage && !this.gcSuspended && currentTimeMillis - this.lastActivityTime > 1000L && currentTimeMillis - PageEngine.host.lastTime > 1000L) {
                System.gc();
                CacheIndex.getInstance().resetMediaSize();
                collectGarbage = false;
              }
            }
            // Waking at least once a second lets the idle check run even when nothing is posted.
            this.taskQueue.wait(1000L);
          }
        }
      }
      catch (Throwable t) {}
    }
  }
  
  private final void dispatch(final Object o, final int n) {
    try {
      // Kind codes: 0 Runnable, 1 and 2 document start and finish, 3 to 6 resolver stages, 7
      // navigation, 8 and 9 form submit and finish, 10 refresh restart, 11 HTTP load, 12 LoadTask.
      // Other kinds are ignored.
      switch (n) {
        case 0: {
          ((Runnable)o).run();
          break;
        }
        case 1: {
          this.handleDocumentTask((PageContext)o, 1);
          break;
        }
        case 2: {
          this.handleDocumentTask((PageContext)o, 2);
          break;
        }
        case 3: {
          ((DependencyResolver)o).rebuild();
          break;
        }
        case 4: {
          ((DependencyResolver)o).commitItems();
          break;
        }
        case 5: {
          ((DependencyResolver)o).finishStage();
          break;
        }
        case 6: {
          ((DependencyResolver)o).runPass();
          break;
        }
        case 7: {
          ((NavigationItem)o).performAction();
          break;
        }
        case 8: {
          ((FormSubmitItem)o).submit();
          break;
        }
        case 9: {
          ((FormSubmitItem)o).finish();
          break;
        }
        case 10: {
          ((RefreshElement)o).restart();
          break;
        }
        case 11: {
          final TypedKey typedKey = (TypedKey)o;
          // The scheduler stays suspended during the fetch; onError and onShow resume it through
          // refreshScheduler.
          this.scheduler.suspend();
          try {
            typedKey.owner.onLoadStarted(typedKey);
            final Object loadContent;
            // Content goes to onResult, a canceled host gets onFinished, and anything else gets
            // onError. Exceptions map to error codes 34 for security, 1 for I/O and 32 for the
            // rest.
            if ((loadContent = ContentLoader.loadContent(typedKey, PageEngine.host)) != null) {
              typedKey.owner.onResult(loadContent, typedKey);
              return;
            }
            if (PageEngine.host.canceled) {
              typedKey.owner.onFinished();
              return;
            }
            typedKey.owner.onError(typedKey);
            break;
          }
          catch (SecurityException ex) {
            this.handleRequestError(typedKey, ex, 34);
            break;
          }
          catch (IOException ex) {
            this.handleRequestError(typedKey, ex, 1);
            break;
          }
          catch (Throwable t) {
            this.handleRequestError(typedKey, t, 32);
            break;
          }
        }
        case 12: {
          final BrowserView host;
          (host = getHost()).beginTask();
          ((LoadTask)o).load();
          host.endTask();
          return;
        }
        default: {
          return;
        }
      }
      return;
    }
    catch (SecurityException ex) {
      // If the engine was stopped during the task, the task goes back to the front of the queue,
      // so start runs it first.
      if (!this.running) {
        this.enqueue(o, n, true);
      }
      this.sendErrorResponse(34, null, false);
      return;
    }
    catch (Throwable t) {
      if (!this.running) {
        this.enqueue(o, n, true);
      }
      this.sendErrorResponse(32, null, false);
      return;
    }
  }
  
  private void handleDocumentTask(final PageContext pageContext, final int n) throws Throwable {
    try {
      switch (n) {
        case 2: {
          // A live controller first gets the group 1 event and a pass inside checkAlive, then the
          // listener gets onLoad with the page. Without a live controller the listener only gets
          // onShow, and not even that once loading was canceled.
          if (checkAlive(pageContext)) {
            if (pageContext.screenListener != null) {
              pageContext.screenListener.onLoad(pageContext);
            }
            pageContext.screenListener = null;
            final XFormsEvent group = Document.createGroup(2);
            pageContext.getController().dispatchEvent(group);
          }
          else if (!PageEngine.host.canceled) {
            if (pageContext.screenListener != null) {
              pageContext.screenListener.onShow();
            }
            pageContext.screenListener = null;
          }
          break;
        }
        case 1: {
          this.startDocument(pageContext);
        }
      }
    }
    catch (SecurityException ex) {
      this.handleDocumentError(pageContext, ex, 34);
    }
    catch (Throwable t) {
      this.handleDocumentError(pageContext, t, 32);
    }
  }
  
  private void handleDocumentError(final PageContext pageContext, final Throwable t, final int n) throws Throwable {
    // While stopped, the error is rethrown to dispatch, which requeues the task instead of
    // reporting it.
    if (!this.running) {
      throw t;
    }
    if (!PageEngine.host.canceled) {
      this.sendErrorResponse(n, null, false);
      pageContext.screenListener.onShow();
      pageContext.screenListener = null;
    }
  }
  
  private void handleRequestError(final TypedKey typedKey, final Throwable t, final int n) throws Throwable {
    if (!this.running) {
      throw t;
    }
    // A canceled load is closed quietly with onFinished instead of an error page.
    if (!PageEngine.host.canceled) {
      this.sendErrorResponse(n, null, false);
      typedKey.owner.onError(typedKey);
    }
    else {
      typedKey.owner.onFinished();
    }
  }
  
  public final void reportInvalidDateTime(final boolean b, String s) {
    // b selects time over date for both the default message and the title.
    if (s == null || s.length() <= 0) {
      s = (b ? "Time is invalid" : "Date is invalid");
    }
    this.showErrorDialog(s, b ? "Time Error" : "Date Error");
  }
  
  public final void showErrorDialog(final String message, final String title) {
    Object o = null;
    final PopupContainer form = ResponseHandler.loadForm("/xml/errorMsg.pxml", "x-ralvenia-error", this.document, true);
    if (form != null) {
      // Each text is set only when it is non-empty and the named node is a Widget; otherwise the
      // form keeps its own text.
      if (message != null && message.length() > 0 && (o = this.document.getNamed("x-ralvenia-errorMessage")) instanceof Widget) {
        ((Widget)o).setLabelText(message);
      }
      if (title != null && title.length() > 0 && (o = this.document.getNamed("x-ralvenia-errorTitleMessage")) instanceof Widget) {
        ((Widget)o).setLabelText(title);
      }
      form.activate();
    }
  }
  
  public final void sendErrorResponse(final int n, final Object o, final boolean b) {
    PageEngine.host.hideProgress();
    if (this.document == null) {
      this.loadDefaultDocument();
    }
    final ContactsImporter forNode;
    // With no node named "error" in the document, a host dialog replaces the error page.
    if ((forNode = (ContactsImporter)this.document.getNamed("error")) == null) {
      PageEngine.host.showDialog(3, null);
      return;
    }
    final Document model;
    final Node errorCode = (model = forNode.model).getNamed("errorCode");
    final Node errorData = model.getNamed("errorData");
    errorCode.setText(n + "");
    errorData.clearData();
    // The detail comes from o: each element of a Document, starting at its first element and
    // following getNext, or a single Node, or else the stock message for code n.
    if (o instanceof Document) {
      for (Node findFirstElement = ((Document)o).findFirstElement(); findFirstElement != null; findFirstElement = findFirstElement.getNext()) {
        errorData.attachChild(findFirstElement);
      }
    }
    else if (o instanceof Node) {
      errorData.attachChild((Node)o);
    }
    else {
      errorData.setText(ErrorMessages.getMessage(n));
    }
    if (b) {
      forNode.getEngine().setPhaseFlags(true);
    }
  }
  
  public final ImageHolder fetchResource(final Uri uri) throws IOException {
    ImageHolder openJarResource = null;
    if ("jar".equals(uri.scheme)) {
      openJarResource = this.openJarResource(uri);
    }
    else {
      final CacheEntry entry;
      // A cached copy is used only while it is unexpired and not marked for revalidation;
      // otherwise null is returned.
      if ((entry = CacheIndex.getInstance().getEntry(uri)) != null && !entry.isExpired() && !entry.mustRevalidate()) {
        openJarResource = (ImageHolder)entry.open(this);
      }
    }
    return openJarResource;
  }
  
  public final ImageHolder openJarResource(final Uri uri) throws IOException {
    final InputStream resourceAsStream;
    // The first character of the URI's specific part is dropped. Class.getResourceAsStream
    // resolves the rest against this class's package unless the rest still starts with '/'.
    if ((resourceAsStream = this.getClass().getResourceAsStream(uri.getSpecificPart().substring(1))) == null) {
      return null;
    }
    return ImageHolder.loadImage(resourceAsStream);
  }
  
  private void loadDefaultDocument() {
    // The bundled /xml/document.pxml is parsed into a new page with its own ConstantPool. Any
    // failure shows host dialog 31 and leaves the current document in place.
    final PageContext pageContext = new PageContext(new ConstantPool());
    final StreamTreeReader streamTreeReader = new StreamTreeReader();
    final InputStream resourceAsStream = this.getClass().getResourceAsStream("/xml/document.pxml");
    try {
      streamTreeReader.read(pageContext, resourceAsStream);
      pageContext.m_browser = this;
      this.setDocument(pageContext);
    }
    catch (Throwable t) {
      t.printStackTrace();
      PageEngine.host.showDialog(31, t);
    }
  }
  
  public final void shutdownLoader() {
    // Unlike stop, this keeps the current document and its timer. running goes false under the
    // queue lock with a notify, so a waiting worker wakes and leaves its loop.
    this.scheduler.reset(null);
    this.scheduler.stop();
    synchronized (this.taskQueue) {
      this.running = false;
      this.taskQueue.notify();
    }
    CacheIndex.getInstance().resetMediaSize();
    this.thread = null;
  }
  
  public final void start() {
    this.running = true;
    (this.thread = new Thread(this)).start();
    this.scheduler.start();
  }
  
  public final void stop() {
    this.scheduler.stop();
    synchronized (this.taskQueue) {
      this.running = false;
      this.taskQueue.notify();
    }
    this.thread = null;
    CacheIndex.getInstance().resetMediaSize();
    // stop also cancels the page timer and drops the document, so a later error or onError loads
    // the bundled default.
    if (this.document != null) {
      this.document.cancelTimer();
    }
    this.document = null;
  }
  
  public final void errorAndRefresh(final int n) {
    if (!PageEngine.host.canceled) {
      this.sendErrorResponse(n, null, false);
      final XFormsEvent group = Document.createGroup(46);
      this.document.getController().dispatchEvent(group);
    }
  }
  
  public final void refreshView() {
    if (!PageEngine.host.canceled) {
      final XFormsEvent group = Document.createGroup(46);
      this.document.getController().dispatchEvent(group);
    }
  }
  
  public final void cancel() {
    // The canceled flag makes enqueue drop new tasks and run skip queued ones. It stays set until
    // the worker finds the queue empty or onShow clears it.
    PageEngine.host.canceled = true;
    PageEngine.host.cancel();
    ProgressDialog.getInstance().setLabel("Canceling");
    this.scheduler.resume();
    synchronized (this.taskQueue) {
      // During a LoadTask only queued tasks of kind 12 are passed to removeByKind; otherwise the
      // whole queue is cleared.
      if (this.currentTask != null && this.currentTask.index == 12) {
        this.taskQueue.removeByKind(this.currentTask.index);
      }
      else {
        this.taskQueue.clear();
      }
      if (this.currentTask != null) {
        // The running task is stopped too: an HTTP load is closed by a CloseTask scheduled on the
        // host, and a LoadTask is cancelled directly.
        switch (this.currentTask.index) {
          case 11: {
            final TypedKey typedKey = (TypedKey)this.currentTask.value;
            final HttpRequest state = typedKey.state;
            final CloseTask closeTask = new CloseTask(state, typedKey);
            PageEngine.host.schedule(closeTask);
            Screen.dispatchEvent();
            break;
          }
          case 12: {
            final LoadTask loadTask = (LoadTask)this.currentTask.value;
            loadTask.cancel();
            break;
          }
        }
      }
    }
  }
  
  private void pushHistory(final TypedKey typedKey) {
    // With 9 entries the check 10 >= 10 drops the oldest, and the append brings the count back to
    // 9.
    if (this.navigationQueue.size + 1 >= 10) {
      this.navigationQueue.removeFirst();
    }
    // Only type 1 keys that differ from the newest entry are recorded, and their owner is set to
    // this engine so reloads report back here.
    if (!typedKey.equals((TypedKey)this.navigationQueue.tail) && typedKey.type == 1) {
      typedKey.owner = this;
      this.navigationQueue.append(typedKey);
    }
  }
  
  public final void processNavigation() throws IOException {
    if (this.navigationQueue.size == 0) {
      return;
    }
    TypedKey last;
    while (true) {
      last = (TypedKey)this.navigationQueue.tail;
      // drop entries that point at the page already shown
      if (this.navigationQueue.size > 0 && this.document.schema.equals(last.state.getUri())) {
        this.navigationQueue.remove(last);
        continue;
      }
      break;
    }
    // The newest remaining entry is reloaded while a wait message is shown.
    if (last != null) {
      PageEngine.host.showMessage("Please wait");
      last.accept(this);
    }
  }
  
  public final boolean hasPendingNavigation() {
    return this.navigationQueue != null && this.navigationQueue.size > 1;
  }
  
  public final void showExitPopup() {
    final PopupContainer form = ResponseHandler.loadForm("/xml/exitPopup.pxml", "x-ralvenia-exitPopup", this.document, true);
    if (form != null) {
      form.activate();
      Screen.dispatchEvent();
    }
  }
  
  public final void onFinished() {
  }
  
  public final void onShow() {
    // Showing the page ends any cancel; the group 46 event refreshes it and the scheduler resumes.
    PageEngine.host.canceled = false;
    final XFormsEvent group = Document.createGroup(46);
    this.document.getController().dispatchEvent(group);
    this.refreshScheduler();
  }
  
  public final void onLoad(final PageContext pageContext) {
    this.commitRequest(pageContext);
    this.setDocument(pageContext);
  }
  
  private void setDocument(final PageContext document) {
    // Replacing the page cancels the old page's timer and resets the scheduler for it; passing the
    // same page again changes nothing.
    if (this.document != document) {
      if (this.document != null) {
        this.document.cancelTimer();
      }
      this.scheduler.reset(this.document);
      PageEngine.host.endTask();
      this.document = document;
      final BrowserView host;
      if ((host = getHost()) != null) {
        host.attachPage(document);
        host.onPageChanged();
      }
    }
  }
  
  public final void setMemoryMode(final boolean b) {
    synchronized (this.taskQueue) {
      // true suspends the idle garbage collection. The activity time is reset either way, so the
      // one-second idle wait starts over.
      this.gcSuspended = b ? KeyMap.TRUE_VALUE : KeyMap.FALSE_VALUE;
      this.lastActivityTime = System.currentTimeMillis();
    }
  }
}
