/* Shared script of the guide's HTML pages: a heading with class "toggle" opens and closes the
   element after it; hideWorldGuide() (run on the about page of the world guide) hides the part
   about single-country guides. */
$(function () {
  $('.toggle').on('click', function () { $(this).next().toggle(); });
});

function hideWorldGuide() {
  $('#world-guide').hide();
}
