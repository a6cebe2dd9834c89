/* A tiny stand-in for the few jQuery calls place.js makes: $(fn) runs fn once the page is
   loaded; $(selector) wraps the matching elements with each, on, hide, show, toggle and next. */
(function (window, document) {
  function Wrap(elements) { this.elements = elements; }
  Wrap.prototype.each = function (fn) {
    for (var i = 0; i < this.elements.length; i++) fn.call(this.elements[i], i, this.elements[i]);
    return this;
  };
  Wrap.prototype.on = function (type, fn) {
    return this.each(function () { this.addEventListener(type, fn, false); });
  };
  Wrap.prototype.hide = function () { return this.each(function () { this.style.display = 'none'; }); };
  Wrap.prototype.show = function () { return this.each(function () { this.style.display = ''; }); };
  Wrap.prototype.toggle = function () {
    return this.each(function () { this.style.display = this.style.display === 'none' ? '' : 'none'; });
  };
  Wrap.prototype.next = function () {
    var found = [];
    this.each(function () { if (this.nextElementSibling) found.push(this.nextElementSibling); });
    return new Wrap(found);
  };
  function $(arg) {
    if (typeof arg === 'function') {
      if (document.readyState !== 'loading') arg();
      else document.addEventListener('DOMContentLoaded', arg, false);
      return undefined;
    }
    if (typeof arg === 'string') return new Wrap(Array.prototype.slice.call(document.querySelectorAll(arg)));
    return new Wrap(arg ? [arg] : []);
  }
  window.$ = window.jQuery = $;
})(window, document);
