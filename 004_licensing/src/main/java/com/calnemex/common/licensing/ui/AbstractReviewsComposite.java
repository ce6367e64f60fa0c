/*
 * Shows a paged list of reviews for the product that a subclass supplies, inside an Eclipse form,
 * with a header for page size, page choice, previous and next links, a new-rating link and a
 * refresh link. Each load starts a background thread that calls RatingRequester for the count, the
 * page start dates and one page of ratings, then posts widget work back to the UI thread with
 * Display.asyncExec. Page 1 is loaded by pageOrderDisplayRatings and later pages by
 * pageSelectionDisplayRatings, using the start date stored for that page. ratingsSize, numPages,
 * pagesStartDates and currentPageCounter are shared between the UI thread and these threads, and a
 * null ratingsSize makes the next load fetch the count and page start dates again.
 */
package com.calnemex.common.licensing.ui;

import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.requester.RatingRequester;
import com.calnemex.common.licensing.util.Dates;
import com.calnemex.common.licensing.util.Images;
import com.calnemex.common.licensing.util.LicensingLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.opal.starrating.StarRating;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses only have to provide getProduct(), which every request and the rating dialog use, and
 * the constructors build the whole UI at once.
 */
public abstract class AbstractReviewsComposite extends Composite {

  private FormToolkit toolkit;
  private StarRating starRating;
  private Composite reviewsComposite;
  private ScrolledComposite scrolledComposite;
  private Composite mainComposite;
  private Composite headerComposite;
  /**
   * Maps a page number to the creation date from which that page starts, and is filled after page
   * loads; key 1 is only ever given null.
   */
  private Map<Integer, Long> pageCreationDate = new HashMap<>();
  private StyledText pending;
  private int pageSize;
  /**
   * The 1-based page now shown; both combos and both page links read and write it.
   */
  private int currentPageCounter = 1;
  /**
   * Total review count from the server; null means it has not been fetched since the last refresh,
   * and only a load that finds it null fetches the count and the page start dates.
   */
  private Integer ratingsSize;
  /**
   * Number of pages, as the count divided by pageSize and rounded up; it stays 0 when there are no
   * reviews.
   */
  private int numPages;
  private Combo currentPageCombo;
  private Combo numberRatingsCombo;
  private CLabel totalRatingsLabel;
  private ImageHyperlink previousPage;
  private ImageHyperlink nextPage;
  /**
   * Start dates for page 2 and later, so page n reads index n - 2.
   */
  private LinkedList<Long> pagesStartDates;
  private IManagedForm managedForm;
  private CLabel title;

  /**
   * Create the composite.
   * 
   * @param mform
   * @wbp.parser.entryPoint
   */
  public AbstractReviewsComposite(IManagedForm mform) {
    // The composite is made a child of the form, but initUi places all widgets in the form body
    // rather than inside this composite.
    super(mform.getForm(), SWT.NONE);
    this.managedForm = mform;
    initUi();
  }

  public AbstractReviewsComposite(Composite parent) {
    super(parent, SWT.NONE);
    // A new ManagedForm is made on the parent, so the form supplies the toolkit and body that
    // initUi lays out.
    managedForm = new ManagedForm(parent);
    initUi();
  }

  /**
   * Builds the header, then the scrolled review area, then shows the pending text and starts the
   * first load for page 1 with no start date.
   */
  private void initUi() {
    managedForm.getForm().getBody().setLayout(new GridLayout(1, false));

    toolkit = managedForm.getToolkit();
    mainComposite = new Composite(managedForm.getForm().getBody(), SWT.NONE);
    mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    mainComposite.setLayout(new GridLayout(1, false));
    toolkit.adapt(mainComposite);

    headerComposite = new Composite(mainComposite, SWT.NONE);
    headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    headerComposite.setLayout(new GridLayout(5, false));
    toolkit.adapt(headerComposite);

    title = new CLabel(headerComposite, SWT.NONE);
    title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    title.setText("Reviews");
    title.setImage(Images.getImage("icons/review.png"));
    title.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
    title.setForeground(SWTResourceManager.getColor(SWT.COLOR_LIST_SELECTION));
    toolkit.adapt(title);
    toolkit.paintBordersFor(title);
    
    totalRatingsLabel = new CLabel(headerComposite, SWT.NONE);
    GridData totGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    totGridData.widthHint = 45;
    totalRatingsLabel.setLayoutData(totGridData);
    totalRatingsLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
    toolkit.adapt(totalRatingsLabel);
    toolkit.paintBordersFor(totalRatingsLabel);
    Composite pageComposite = new Composite(headerComposite, SWT.NONE);
    pageComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false, 1, 1));
    toolkit.adapt(pageComposite);
    toolkit.paintBordersFor(pageComposite);
    GridLayout gdComposite = new GridLayout(6, false);
    pageComposite.setLayout(gdComposite);

    CLabel numberRatingsLabel = new CLabel(pageComposite, SWT.NONE);
    numberRatingsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
    toolkit.adapt(numberRatingsLabel);
    toolkit.paintBordersFor(numberRatingsLabel);
    numberRatingsLabel.setText("Ratings per Page");

    numberRatingsCombo = new Combo(pageComposite, SWT.READ_ONLY);
    GridData gdNumberRatingsCombo = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    gdNumberRatingsCombo.widthHint = 20;
    numberRatingsCombo.setLayoutData(gdNumberRatingsCombo);
    toolkit.adapt(numberRatingsCombo);
    toolkit.paintBordersFor(numberRatingsCombo);
    // The page size begins at the first item, so 10 ratings per page until the user chooses
    // another.
    String[] ratings = new String[] {"10", "20", "30", "40", "50"};
    numberRatingsCombo.setItems(ratings);
    numberRatingsCombo.select(0);
    pageSize = Integer.parseInt(numberRatingsCombo.getItem(0));
    numberRatingsCombo.addSelectionListener(new SelectionAdapter() {

      public void widgetSelected(SelectionEvent e) {
        Combo cm = (Combo) e.getSource();
        // A new page size changes how pages are split, so refresh clears the count and restarts
        // from page 1, which recomputes numPages and fetches start dates for the new size.
        pageSize = Integer.parseInt(cm.getItem(cm.getSelectionIndex()));
        refresh();
      }
    });

    CLabel spaceLabel = new CLabel(pageComposite, SWT.NONE);

    toolkit.adapt(spaceLabel);
    toolkit.paintBordersFor(spaceLabel);
    previousPage = toolkit.createImageHyperlink(pageComposite, SWT.NONE);
    previousPage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(previousPage);
    previousPage.setImage(Images.getImage("icons/less_than.png"));
    previousPage.setToolTipText("Previous Page");
    previousPage.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        // Below page 1 there is nothing to go back to; in SWT a programmatic select does not fire
        // selection listeners, so the page combo does not start a second load.
        if (currentPageCounter > 1) {
          currentPageCounter--;
          // Combo items are "1".."numPages" in order, so page p sits at index p - 1.
          currentPageCombo.select(currentPageCounter-1);
          activatePage(currentPageCounter);
        }
      }
    });
    currentPageCombo = new Combo(pageComposite, SWT.READ_ONLY);
    GridData gdCurrentPageCombo = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
    gdCurrentPageCombo.widthHint = 20;
    currentPageCombo.setLayoutData(gdCurrentPageCombo);
    toolkit.adapt(currentPageCombo);
    toolkit.paintBordersFor(currentPageCombo);
    currentPageCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Combo cm = (Combo) e.getSource();
        // The item text is the page number itself, for example item "3" at index 2 shows page 3.
        int page = Integer.parseInt(cm.getItem(cm.getSelectionIndex()));
        currentPageCounter = page;
        activatePage(page);
      }
    });
    nextPage = toolkit.createImageHyperlink(pageComposite, SWT.NONE);
    nextPage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
    toolkit.paintBordersFor(nextPage);
    nextPage.setImage(Images.getImage("icons/more_than.png"));
    nextPage.setToolTipText("Next Page");
    nextPage.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        // Stops at the last page; with 25 reviews and page size 10, numPages is 3, so the link
        // does nothing on page 3.
        if (currentPageCounter < numPages) {
          currentPageCounter++;
          activatePage(currentPageCounter);
          currentPageCombo.select(currentPageCounter-1);
        }
      }
    });
    

    Composite linksComposite = new Composite(headerComposite, SWT.NONE);
    linksComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
    toolkit.adapt(linksComposite);
    toolkit.paintBordersFor(linksComposite);
    linksComposite.setLayout(new GridLayout(2, false));

    ImageHyperlink addRatingHyperlink = toolkit.createImageHyperlink(linksComposite, SWT.NONE);
    addRatingHyperlink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
    addRatingHyperlink.setToolTipText("New Rating");
    addRatingHyperlink.setImage(Images.getImage("icons/add.png"));
    toolkit.adapt(addRatingHyperlink);
    toolkit.paintBordersFor(addRatingHyperlink);
    addRatingHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        showRatingUi();
      }
    });

    ImageHyperlink refreshHyperlink = toolkit.createImageHyperlink(linksComposite, SWT.NONE);
    refreshHyperlink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
    refreshHyperlink.setToolTipText("Refresh");
    refreshHyperlink.setImage(Images.getImage("icons/refresh.png"));
    toolkit.adapt(refreshHyperlink);
    toolkit.paintBordersFor(refreshHyperlink);
    refreshHyperlink.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        refresh();
      }
    });


    // Both expand flags together with setMinSize in the load callbacks make scroll bars appear
    // only when the reviews are taller than the visible area.
    scrolledComposite = new ScrolledComposite(mainComposite, SWT.H_SCROLL | SWT.V_SCROLL);
    scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setExpandVertical(true);
    toolkit.adapt(scrolledComposite);
    toolkit.paintBordersFor(scrolledComposite);
    
    reviewsComposite = new Composite(scrolledComposite, SWT.NONE);
    reviewsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    reviewsComposite.setLayout(new GridLayout(1, false));
    scrolledComposite.setContent(reviewsComposite);
    toolkit.adapt(reviewsComposite);
    toolkit.paintBordersFor(reviewsComposite);
    // The pending text must exist before the load starts, because each load keeps the current
    // pending widget to learn whether it has been replaced.
    createPending();
    pageOrderDisplayRatings(null);
    mainComposite.layout(true);
  }

  public void showRatingUi() {
    // The dialog is modal; any result other than cancel reloads the list so the new rating can
    // appear.
    RatingDialog dialog = new RatingDialog(getProduct(), getParent().getShell(), false);
    dialog.create();
    int open = dialog.open();
    if (open == MessageDialog.CANCEL) {
      return;
    }
    refresh();
  }

  /**
   * Clears the shown reviews, resets the scroll minimum and starts a new load; disposing the old
   * children also disposes any older pending text, so an earlier load still running drops its
   * result.
   */
  private void activatePage(int page) {
    for (Control control : reviewsComposite.getChildren()) {
      control.dispose();
    }
    scrolledComposite.setMinSize(new Point(0, 0));
    mainComposite.layout(true);
    createPending();
    // Page 1 reads pageCreationDate.get(1), which is null or absent, so it loads like the first
    // load with no start date.
    if (page == 1) {
      if (pageCreationDate != null) {
        pageOrderDisplayRatings(pageCreationDate.get(page));
      }
    } else {
      if (pagesStartDates != null) {
        // For example page 2 uses pagesStartDates index 0 and page 4 index 3; pageCreationDate is
        // not consulted for these pages.
        pageSelectionDisplayRatings(pagesStartDates.get(page - 2));
      }
    }

  }

  /**
   * Sets the previous and next links for the given page: no pages or a single page disables both,
   * the first page enables only next, the last only previous, and a middle page enables both.
   */
  private void managePaginationButtons(int page) {
    if (numPages == 0 || (page == 1 && page == numPages)) {
      nextPage.setEnabled(false);
      previousPage.setEnabled(false);
    } else {
      if (page == 1) {
        nextPage.setEnabled(true);
        previousPage.setEnabled(false);
      } else if (page == numPages) {
        nextPage.setEnabled(false);
        previousPage.setEnabled(true);
      } else {
        nextPage.setEnabled(true);
        previousPage.setEnabled(true);
      }
    }

  }

  /**
   * Clearing ratingsSize makes the next load fetch the count and page start dates again, and the
   * page counter returns to 1 before the page-1 load starts.
   */
  private void refresh() {
    title.setText("Loading...");
    currentPageCombo.removeAll();
    pageCreationDate.clear();
    ratingsSize = null;
    currentPageCounter = 1;
    currentPageCombo.select(0);
    for (Control control : reviewsComposite.getChildren()) {
      control.dispose();
    }
    scrolledComposite.setMinSize(new Point(0, 0));
    mainComposite.layout(true);
    createPending();
    pageOrderDisplayRatings(null);
  }

  /**
   * Puts a "Pending..." text inside its own composite in the review area; the load callback later
   * disposes that parent composite, and the error path turns the same text red.
   */
  private void createPending() {
    title.setText("Loading...");

    Composite composite = new Composite(reviewsComposite, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
    toolkit.adapt(composite);
    toolkit.paintBordersFor(composite);
    composite.setLayout(new GridLayout(1, false));

    pending = new StyledText(composite, SWT.READ_ONLY | SWT.WRAP);
    pending.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
    pending.setAlignment(SWT.CENTER);
    pending.setAlwaysShowScrollBars(false);
    pending.setText("Pending...");
    GridData gdPendingArea = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
    pending.setLayoutData(gdPendingArea);
    toolkit.adapt(pending);
    toolkit.paintBordersFor(pending);
  }

  /**
   * Adds one review as a group titled with the user name, holding the stars and date on one row
   * and the comment below.
   */
  private void createReview(String name, int stars, String comment, String date) {
    Group grpUserName = new Group(reviewsComposite, SWT.NONE);
    grpUserName.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
    grpUserName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    grpUserName.setLayout(new GridLayout(1, false));
    // A missing or empty name is shown as "Anonymous", and a null comment below as empty text.
    grpUserName.setText(name == null || name.isEmpty() ? "Anonymous" : name);
    toolkit.adapt(grpUserName);
    toolkit.paintBordersFor(grpUserName);

    Composite composite = new Composite(grpUserName, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    composite.setLayout(new GridLayout(2, false));
    toolkit.adapt(composite);
    toolkit.paintBordersFor(composite);

    // The field holds only the most recently built star widget; each review gets its own.
    starRating = new StarRating(composite, SWT.NONE);
    starRating.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
    starRating.setLayout(new GridLayout(1, false));
    starRating.setSizeOfStars(StarRating.SIZE.SMALL);
    starRating.setMaxNumberOfStars(5);
    starRating.setCurrentNumberOfStars(stars);
    // keeps the displayed rating read-only by restoring it on selection
    starRating.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        ((StarRating) e.item).setCurrentNumberOfStars(stars);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {

      }
    });

    CLabel creationDate = new CLabel(composite, SWT.NONE);
    creationDate.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.ITALIC));
    creationDate.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
    creationDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    toolkit.adapt(creationDate);
    toolkit.paintBordersFor(creationDate);
    creationDate.setText(date);

    StyledText styledText = new StyledText(grpUserName, SWT.READ_ONLY | SWT.WRAP | SWT.FULL_SELECTION);
    styledText.setAlwaysShowScrollBars(false);
    styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    toolkit.adapt(styledText);
    toolkit.paintBordersFor(styledText);
    styledText.setText(comment == null ? "" : comment);
  }

  /**
   * Loads one page after page 1 from the given start date on a new thread; it does the same count
   * and page setup as pageOrderDisplayRatings but does not record pageCreationDate entries.
   */
  private void pageSelectionDisplayRatings(Long fromCreationDate) {
    // this load's own pending text; a page change or refresh disposes it and starts another load
    StyledText loadPending = pending;
    new Thread(() -> {
      try {
        // Only the first load after a refresh fetches the count; later page changes reuse
        // ratingsSize, numPages and pagesStartDates.
        if (ratingsSize == null) {
          ratingsSize = new RatingRequester(getProduct()).getReviewedRatingsCount();
          // Integer division plus one more page for a remainder: 25 reviews at 10 per page give 2
          // full pages plus 1, so 3; 0 reviews give 0.
          numPages = ratingsSize / pageSize;
          if (ratingsSize % pageSize != 0) {
            numPages++;
          }
          // Widgets may only be changed on the UI thread, so the count label and page list are
          // posted there while this thread goes on to fetch the start dates.
          Display.getDefault().asyncExec(() -> {
            totalRatingsLabel.setText(ratingsSize.toString());
            currentPageCombo.removeAll(); // two loads that both fetched the count list pages once
            for (int i = 0; i < numPages; i++) {
              currentPageCombo.add(Integer.toString(i + 1));
            }
            currentPageCombo.select(0);
          });
          pagesStartDates =
              new RatingRequester(getProduct()).getReviewedRatingsPagesStartDates(false, pageSize);
        }


        // Link state is set from currentPageCounter as it stands when this runnable runs on the UI
        // thread.
        Display.getDefault().asyncExec(() -> {
          managePaginationButtons(currentPageCounter);
        });
        
        // With no reviews, numPages is 0 and page 1 is past it, so nothing is requested and the
        // pending text stays.
        if (currentPageCounter > numPages) {
          return;
        }
        // Asks for up to pageSize ratings starting at fromCreationDate.
        final JSONArray ratings = new RatingRequester(getProduct()).getReviewedRatings(fromCreationDate, false, pageSize);
        if (ratings == null || ratings.length() == 0) {
          return;
        }

        // Each row's rate, comment, user_name and creation_date are read only if present,
        // defaulting to 0 or empty text, and the date is shown in local time.
        Display.getDefault().asyncExec(() -> {
          if (loadPending.isDisposed()) {
            return; // a later load shows its own page
          }

          for (Iterator<Object> iterator = ratings.iterator(); iterator.hasNext();) {
            JSONObject rt = (JSONObject) iterator.next();

            int stars = 0;
            String comment = "";
            String userName = "";
            String creationDate = "";
            if (rt.has("rate")) {
              stars = rt.getInt("rate");
            }

            if (rt.has("comment")) {
              comment = rt.getString("comment");
            }

            if (rt.has("user_name")) {
              userName = rt.getString("user_name");
            }

            if (rt.has("creation_date")) {
              creationDate = Dates.toLocalTime((long) rt.getDouble("creation_date"));
            }

            createReview(userName, stars, comment, creationDate);

          }

          // The rows are added first and the pending composite is disposed after, so the area is
          // never left empty in between.
          if (pending != null) {
            pending.getParent().dispose();
          }
          reviewsComposite.layout(true);
          scrolledComposite.setContent(reviewsComposite);
          // The scroll minimum is each child's height plus 10 pixels, summed; for example three
          // reviews of 80 pixels give 270.
          int height = 0;
          for (Control c : reviewsComposite.getChildren()) {
            height += c.getSize().y + 10;
          }
          scrolledComposite.setMinSize(new Point(50, height));
          mainComposite.layout(true);
          title.setText("Reviews");
        });
      } catch (Throwable t) {
        LicensingLogger.log(t);
        Display.getDefault().asyncExec(() -> {
          title.setText("Reviews");
          if (!loadPending.isDisposed()) {
            pending.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
            pending.setText(
                "Error:\n" + (t.getCause() != null ? t.getCause().getMessage() : t.getMessage()));
            reviewsComposite.layout(true);
          }
        });


      }
    }).start();

  }

  /**
   * Loads page 1 from the given start date (null for the first page) on a new thread, and also
   * records where the following page starts.
   */
  private void pageOrderDisplayRatings(Long fromCreationDate) {
    // this load's own pending text; a page change or refresh disposes it and starts another load
    StyledText loadPending = pending;
    new Thread(() -> {
      try {
        if (ratingsSize == null) {
          ratingsSize = new RatingRequester(getProduct()).getReviewedRatingsCount();
          numPages = ratingsSize / pageSize;
          if (ratingsSize % pageSize != 0) {
            numPages++;
          }
          Display.getDefault().asyncExec(() -> {
            totalRatingsLabel.setText(ratingsSize.toString());
            currentPageCombo.removeAll(); // two loads that both fetched the count list pages once
            for (int i = 0; i < numPages; i++) {
              currentPageCombo.add(Integer.toString(i + 1));
            }
            currentPageCombo.select(0);
            // With no reviews no page will be drawn, so the title is put back here rather than in
            // the render step.
            if (ratingsSize.intValue() < 1) {
              title.setText("Reviews");
            }
          });
          pagesStartDates =
              new RatingRequester(getProduct()).getReviewedRatingsPagesStartDates(false, pageSize);
        }


        Display.getDefault().asyncExec(() -> {
          managePaginationButtons(currentPageCounter);
        });
        
        // Same guard as for other pages: with zero pages the load stops before any ratings
        // request.
        if (currentPageCounter > numPages) {
          return;
        }
        final JSONArray ratings =
            new RatingRequester(getProduct()).getReviewedRatings(fromCreationDate, false, pageSize);
        // An empty or null page leaves the pending text and the "Loading..." title in place.
        if (ratings == null || ratings.length() == 0) {
          return;
        }

        Display.getDefault().asyncExec(() -> {
          if (loadPending.isDisposed()) {
            return; // a later load shows its own page
          }
          // -1 marks that no date has been seen yet; after the loop it holds the smallest creation
          // date on this page.
          long nextFetchCreationDate = -1;

          for (Iterator<Object> iterator = ratings.iterator(); iterator.hasNext();) {
            JSONObject rt = (JSONObject) iterator.next();
            // The date is read without checking that the key exists, to track the oldest one; for
            // dates 300, 200 and 250 it ends at 200.
            long currentDate = (long) rt.getDouble("creation_date");
            if (nextFetchCreationDate == -1) {
              nextFetchCreationDate = currentDate;
            }

            if (nextFetchCreationDate != -1 && nextFetchCreationDate > currentDate) {
              nextFetchCreationDate = currentDate; // oldest date is used to fetch
            }

            int stars = 0;
            String comment = "";
            String userName = "";
            String creationDate = "";
            if (rt.has("rate")) {
              stars = rt.getInt("rate");
            }

            if (rt.has("comment")) {
              comment = rt.getString("comment");
            }

            if (rt.has("user_name")) {
              userName = rt.getString("user_name");
            }

            if (rt.has("creation_date")) {
              creationDate = Dates.toLocalTime((long) rt.getDouble("creation_date"));
            }

            createReview(userName, stars, comment, creationDate);

          }

          if (pending != null) {
            pending.getParent().dispose();
          }
          // Records the oldest date of this page as the start of the next page, only if that page
          // has no entry yet, so a reload never overwrites one.
          if (nextFetchCreationDate != -1) {
            if (pageCreationDate.get(currentPageCounter + 1) == null) {
              // Only the first load after a refresh, on page 1 with no start date, stores the null
              // entry for page 1.
              if (fromCreationDate == null && currentPageCounter == 1) {
                pageCreationDate.put(1, null);
              }
              pageCreationDate.put(currentPageCounter + 1, nextFetchCreationDate);
            }
          }

          reviewsComposite.layout(true);
          scrolledComposite.setContent(reviewsComposite);
          // Same height sum as for other pages: each child's height plus 10 pixels.
          int height = 0;
          for (Control c : reviewsComposite.getChildren()) {
            height += c.getSize().y + 10;
          }
          scrolledComposite.setMinSize(new Point(50, height));
          mainComposite.layout(true);
          title.setText("Reviews");
        });
      } catch (Throwable t) {
        LicensingLogger.log(t);
        Display.getDefault().asyncExec(() -> {
          title.setText("Reviews");
          if (!loadPending.isDisposed()) {
            pending.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
            pending.setText(
                "Error:\n" + (t.getCause() != null ? t.getCause().getMessage() : t.getMessage()));
            reviewsComposite.layout(true);
          }
        });


      }
    }).start();

  }

  /**
   * Gives callers the form that holds the review UI, either the one passed in or the one made on
   * the parent.
   */
  public IManagedForm getManagedForm() {
    return managedForm;
  }

  /**
   * The product whose ratings are counted, paged and fetched, and which the rating dialog rates;
   * it is called from background threads as well as the UI thread.
   */
  protected abstract Config.Product getProduct();

}
