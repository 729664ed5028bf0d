/*
 * Gathers a player's inbox and archived mail of both the regular and gift kinds through
 * MailManager, removes repeats, keeps the mails that pass every set field of a SearchCriteria, and
 * sorts the rest by its SortOrder. Each quick search method fills one or two criteria fields and
 * then calls searchMail, so all searches share one filter and sort path. The sender helpers read
 * the same four lists to build a set of distinct names and up to ten case-insensitive suggestions.
 * Apart from the MailManager reference, no state is kept between calls.
 */
package org.solnoza.blockmail.managers;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solnoza.blockmail.data.Mail;
import org.solnoza.blockmail.enums.GiftType;
import org.solnoza.blockmail.enums.MailType;

/**
 * Manager class for searching and filtering mail
 */
public class MailSearchManager {

    /**
     * Source of every mail list; each search reads it fresh, so results reflect its contents at
     * call time.
     */
    private final MailManager mailManager;

    /**
     * Search criteria for filtering mail
     */
    public static class SearchCriteria {
        /**
         * A null field means no filter on that property, and for the three text fields an empty
         * string means no filter too; all fields that are set must match together.
         */
        private String senderName;
        private String subjectKeyword;
        private String contentKeyword;
        private MailType mailType;
        private GiftType giftType;
        /**
         * Both date bounds are inclusive and are compared as wall-clock times in the server's
         * default time zone; either may stay null to leave that side open.
         */
        private LocalDateTime dateFrom;
        private LocalDateTime dateTo;
        /**
         * Boxed so that null can mean either state: false keeps only unread mail, true only read
         * mail.
         */
        private Boolean readStatus;
        private Boolean hasAttachments;
        /**
         * Starts as newest first, so a caller that never sets an order still gets one; searchMail
         * needs this to be non-null.
         */
        private SortOrder sortOrder = SortOrder.DATE_DESC;

        // Getters and setters
        public String getSenderName() { return senderName; }
        public void setSenderName(String senderName) { this.senderName = senderName; }

        public String getSubjectKeyword() { return subjectKeyword; }
        public void setSubjectKeyword(String subjectKeyword) { this.subjectKeyword = subjectKeyword; }

        public String getContentKeyword() { return contentKeyword; }
        public void setContentKeyword(String contentKeyword) { this.contentKeyword = contentKeyword; }

        public MailType getMailType() { return mailType; }
        public void setMailType(MailType mailType) { this.mailType = mailType; }

        public GiftType getGiftType() { return giftType; }
        public void setGiftType(GiftType giftType) { this.giftType = giftType; }

        public LocalDateTime getDateFrom() { return dateFrom; }
        public void setDateFrom(LocalDateTime dateFrom) { this.dateFrom = dateFrom; }

        public LocalDateTime getDateTo() { return dateTo; }
        public void setDateTo(LocalDateTime dateTo) { this.dateTo = dateTo; }

        public Boolean getReadStatus() { return readStatus; }
        public void setReadStatus(Boolean readStatus) { this.readStatus = readStatus; }

        public Boolean getHasAttachments() { return hasAttachments; }
        public void setHasAttachments(Boolean hasAttachments) { this.hasAttachments = hasAttachments; }

        public SortOrder getSortOrder() { return sortOrder; }
        public void setSortOrder(SortOrder sortOrder) { this.sortOrder = sortOrder; }
    }

    /**
     * Sort order options
     */
    public enum SortOrder {
        /**
         * The display names are labels for showing the choice; sorting itself switches only on the
         * constant.
         */
        DATE_ASC("Date (Oldest First)"),
        DATE_DESC("Date (Newest First)"),
        SENDER_ASC("Sender (A-Z)"),
        SENDER_DESC("Sender (Z-A)"),
        SUBJECT_ASC("Subject (A-Z)"),
        SUBJECT_DESC("Subject (Z-A)"),
        READ_STATUS("Read Status");

        private final String displayName;

        SortOrder(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public MailSearchManager(MailManager mailManager) {
        this.mailManager = mailManager;
    }

    /**
     * Search mail based on criteria
     */
    public List<Mail> searchMail(UUID playerId, SearchCriteria criteria) {
        // Mail is joined in this order: inbox regular, inbox gift, archived regular, archived
        // gift. List.sort is stable, so mails with equal sort keys keep this order in the result.
        List<Mail> allMail = new ArrayList<>();

        // Get all mail from different sources
        allMail.addAll(mailManager.getPlayerMail(playerId, MailType.REGULAR));
        allMail.addAll(mailManager.getPlayerMail(playerId, MailType.GIFT));
        allMail.addAll(mailManager.getArchivedMail(playerId, MailType.REGULAR));
        allMail.addAll(mailManager.getArchivedMail(playerId, MailType.GIFT));

        // Apply filters; archived mail is in both lists above, so each mail is kept once
        List<Mail> filteredMail = allMail.stream()
                .distinct()
                .filter(createFilterPredicate(criteria))
                .collect(Collectors.toList());

        // Apply sorting
        sortMail(filteredMail, criteria.getSortOrder());

        // A new list is built on each call, already filtered and sorted.
        return filteredMail;
    }

    /**
     * Quick search by sender name
     */
    public List<Mail> searchBySender(UUID playerId, String senderName) {
        // Every other criteria field stays null, so only the sender filter applies, with the
        // default newest-first order.
        SearchCriteria criteria = new SearchCriteria();
        criteria.setSenderName(senderName);
        return searchMail(playerId, criteria);
    }

    /**
     * Quick search by subject keyword
     */
    public List<Mail> searchBySubject(UUID playerId, String keyword) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setSubjectKeyword(keyword);
        return searchMail(playerId, criteria);
    }

    /**
     * Quick search by content keyword
     */
    public List<Mail> searchByContent(UUID playerId, String keyword) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setContentKeyword(keyword);
        return searchMail(playerId, criteria);
    }

    /**
     * Search unread mail only
     */
    public List<Mail> searchUnreadMail(UUID playerId) {
        SearchCriteria criteria = new SearchCriteria();
        // false keeps only mails whose isRead() returns false.
        criteria.setReadStatus(false);
        return searchMail(playerId, criteria);
    }

    /**
     * Search mail with attachments
     */
    public List<Mail> searchMailWithAttachments(UUID playerId) {
        SearchCriteria criteria = new SearchCriteria();
        // true keeps mails whose attachment list is non-null and non-empty.
        criteria.setHasAttachments(true);
        return searchMail(playerId, criteria);
    }

    /**
     * Search mail by date range
     */
    public List<Mail> searchByDateRange(UUID playerId, LocalDateTime from, LocalDateTime to) {
        // Either bound may be null for an open range; for example, a set from with a null to
        // returns everything from that moment on.
        SearchCriteria criteria = new SearchCriteria();
        criteria.setDateFrom(from);
        criteria.setDateTo(to);
        return searchMail(playerId, criteria);
    }

    /**
     * Search by gift type
     */
    public List<Mail> searchByGiftType(UUID playerId, GiftType giftType) {
        SearchCriteria criteria = new SearchCriteria();
        // The mail type is also fixed to GIFT, so only gift mail whose gift type matches passes
        // both checks.
        criteria.setMailType(MailType.GIFT);
        criteria.setGiftType(giftType);
        return searchMail(playerId, criteria);
    }

    /**
     * Get unique senders from player's mail
     */
    public Set<String> getUniqueSenders(UUID playerId) {
        // Reads the same four sources as searchMail; collecting into a set removes repeated names
        // without a distinct step.
        List<Mail> allMail = new ArrayList<>();
        allMail.addAll(mailManager.getPlayerMail(playerId, MailType.REGULAR));
        allMail.addAll(mailManager.getPlayerMail(playerId, MailType.GIFT));
        allMail.addAll(mailManager.getArchivedMail(playerId, MailType.REGULAR));
        allMail.addAll(mailManager.getArchivedMail(playerId, MailType.GIFT));

        // Null sender names are dropped, and names that differ only in case, such as Alex and
        // alex, remain two entries.
        return allMail.stream()
                .map(Mail::getSenderName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Get search suggestions based on partial input
     */
    public List<String> getSearchSuggestions(UUID playerId, String partialInput) {
        // partialInput must be non-null. An empty input matches every sender and gives the first
        // ten names in natural String order, which is case-sensitive, so capitalised names come
        // before lowercase ones.
        Set<String> senders = getUniqueSenders(playerId);

        return senders.stream()
                .filter(sender -> sender.toLowerCase().contains(partialInput.toLowerCase()))
                .sorted()
                .limit(10) // Limit to 10 suggestions
                .collect(Collectors.toList());
    }

    /**
     * Create filter predicate based on search criteria
     */
    private Predicate<Mail> createFilterPredicate(SearchCriteria criteria) {
        // Each check returns false as soon as one set criterion fails, so a mail passes only if it
        // meets all of them. Text checks are case-insensitive substring matches, so a sender
        // filter of ste matches Steve.
        return mail -> {
            // Check sender name
            if (criteria.getSenderName() != null && !criteria.getSenderName().isEmpty()) {
                // A mail with no sender fails any non-empty sender filter; the subject and content
                // checks below treat null the same way.
                String senderName = mail.getSenderName();
                if (senderName == null || !senderName.toLowerCase().contains(criteria.getSenderName().toLowerCase())) {
                    return false;
                }
            }

            // Check subject keyword
            if (criteria.getSubjectKeyword() != null && !criteria.getSubjectKeyword().isEmpty()) {
                String subject = mail.getSubject();
                if (subject == null || !subject.toLowerCase().contains(criteria.getSubjectKeyword().toLowerCase())) {
                    return false;
                }
            }

            // Check content keyword
            if (criteria.getContentKeyword() != null && !criteria.getContentKeyword().isEmpty()) {
                // The keyword is matched against the text that getContentAsString returns, not
                // against the raw content object.
                String content = mail.getContentAsString();
                if (content == null || !content.toLowerCase().contains(criteria.getContentKeyword().toLowerCase())) {
                    return false;
                }
            }

            // Check mail type
            if (criteria.getMailType() != null && mail.getType() != criteria.getMailType()) {
                return false;
            }

            // Check gift type
            if (criteria.getGiftType() != null && mail.getGiftType() != criteria.getGiftType()) {
                return false;
            }

            // Check date range
            LocalDateTime mailDate = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(mail.getTimestamp()),
                    ZoneId.systemDefault()
            );

            // The timestamp is read as epoch milliseconds. Equal times pass: a mail stamped
            // exactly at dateFrom is kept because isBefore is false for equal values, and the same
            // holds for dateTo with isAfter.
            if (criteria.getDateFrom() != null && mailDate.isBefore(criteria.getDateFrom())) {
                return false;
            }

            if (criteria.getDateTo() != null && mailDate.isAfter(criteria.getDateTo())) {
                return false;
            }

            // Check read status
            if (criteria.getReadStatus() != null && mail.isRead() != criteria.getReadStatus()) {
                return false;
            }

            // Check attachments
            if (criteria.getHasAttachments() != null) {
                // A null attachment list counts the same as an empty one, meaning no attachments.
                boolean hasAttachments = mail.getAttachments() != null && !mail.getAttachments().isEmpty();
                if (hasAttachments != criteria.getHasAttachments()) {
                    return false;
                }
            }

            // Reached only when every set criterion matched; when all fields are unset, every mail
            // passes.
            return true;
        };
    }

    /**
     * Sort mail list based on sort order
     */
    private void sortMail(List<Mail> mail, SortOrder sortOrder) {
        // Switching on a null enum throws NullPointerException, so sortOrder must be set.
        switch (sortOrder) {
            case DATE_ASC:
                mail.sort(Comparator.comparing(Mail::getTimestamp));
                break;
            case DATE_DESC:
                // reversed() flips the whole comparator, here giving the largest timestamp first.
                mail.sort(Comparator.comparing(Mail::getTimestamp).reversed());
                break;
            case SENDER_ASC:
                // Names compare case-insensitively and null names go after all others, for example
                // alex, Bob, then null.
                mail.sort(Comparator.comparing(Mail::getSenderName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
                break;
            case SENDER_DESC:
                // reversed() also wraps the null-aware comparator, so null senders move to the
                // front here: null, Bob, alex.
                mail.sort(Comparator.comparing(Mail::getSenderName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)).reversed());
                break;
            case SUBJECT_ASC:
                mail.sort(Comparator.comparing(Mail::getSubject, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
                break;
            case SUBJECT_DESC:
                mail.sort(Comparator.comparing(Mail::getSubject, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)).reversed());
                break;
            case READ_STATUS:
                // Boolean natural order puts false before true, so unread mail comes first.
                mail.sort(Comparator.comparing(Mail::isRead));
                break;
        }
    }
}
