/*
 * tac_web_util.js - the page script SeleniumJavascriptExecutor injects into every page (and frame)
 * as window.ktac. It is run as the body of a function, so it assigns window.ktac itself.
 * Functions read by JavascriptResult return {type, code, message, data}; type "ERROR" makes the
 * Java side throw TACJavaScriptException(code, message). The project script
 * (tac.util.script.<projectCode>) is injected after this one as window.ktac.custom.
 * Re-injection into a page that already has window.ktac keeps it, with its spy state and custom.
 */
if (!(window.ktac && window.ktac.findElement)) {
window.ktac = (function () {
    var ktac = window.ktac || {};
    var SPY_TAGS = ['input', 'button', 'a', 'select', 'textarea', 'img', 'iframe', 'frame'];
    var SPY_BATCH = 50;
    var spy = { listeners: null, elements: [], actions: [], counter: 0 };

    function ok(data) { return { type: 'SUCCESS', code: 'OK', message: '', data: data === undefined ? null : data }; }
    function err(code, message) { return { type: 'ERROR', code: code, message: message, data: null }; }
    function safe(fn) {
        return function () {
            try { return fn.apply(null, arguments); } catch (e) { return err('Error Occurred', String(e && e.message || e)); }
        };
    }

    function norm(s) { return s == null ? '' : String(s).replace(/\s+/g, ' ').trim(); }
    function lower(s) { return s == null ? '' : String(s).toLowerCase(); }
    // "Text Box", "TEXTBOX" and "textbox" all give TEXTBOX; "Label/Text" gives LABEL.
    function fieldType(t) {
        t = String(t || '').toUpperCase().replace(/[^A-Z]/g, '');
        return t === 'LABELTEXT' ? 'LABEL' : t;
    }
    // A regex must match the whole value, ignoring case. Otherwise an exact match, or with
    // looseText a case-insensitive match with whitespace normalised.
    function matches(actual, expected, regex, looseText) {
        if (actual == null) return false;
        actual = String(actual);
        expected = expected == null ? '' : String(expected);
        if (regex) {
            var re = new RegExp('^(?:' + expected + ')$', 'i');
            return re.test(actual) || re.test(norm(actual));
        }
        return actual === expected || (looseText === true && lower(norm(actual)) === lower(norm(expected)));
    }
    function text(el) {
        var t = el.innerText;
        return t == null || t === '' ? (el.textContent || '') : t;
    }
    function ownText(el) {
        var s = [];
        for (var n = el.firstChild; n; n = n.nextSibling) if (n.nodeType === 3) s.push(n.nodeValue);
        return s.join('');
    }
    function isVisible(el) {
        if (el.tagName === 'OPTION') el = el.closest('select') || el;
        if (!el.isConnected) return false;
        var s = getComputedStyle(el);
        if (s.display === 'none' || s.visibility === 'hidden' || s.opacity === '0') return false;
        return el.getClientRects().length > 0;
    }
    function rect(el) {
        var r = el.getBoundingClientRect();
        return { x: Math.round(r.left + window.scrollX), y: Math.round(r.top + window.scrollY),
            width: Math.round(r.width), height: Math.round(r.height) };
    }
    function toRgb(color) {
        var d = document.createElement('div');
        d.style.color = color;
        document.body.appendChild(d);
        var c = getComputedStyle(d).color;
        d.remove();
        return c;
    }
    function contentOf(el, type) {
        var tag = lower(el.tagName), t = fieldType(type);
        if (t === 'IMAGE' || tag === 'img') return [el.getAttribute('src')];
        if (t === 'DROPDOWN' || tag === 'select') return Array.prototype.map.call(el.options || [], text);
        if (t === 'BUTTON') return [text(el), el.value];
        if (t === 'LINK' || t === 'LABEL') return [text(el)];
        if (tag === 'input' || tag === 'textarea') return [el.value];
        return [text(el)];
    }
    function xpathList(path, root) {
        var res = document.evaluate(path, root, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null), out = [];
        for (var i = 0; i < res.snapshotLength; i++) if (res.snapshotItem(i).nodeType === 1) out.push(res.snapshotItem(i));
        return out;
    }
    // The highlight boxes this script draws are never search results.
    function ours(el) { return !!el.closest('#ktac__highlight__container'); }
    function absXpath(el) {
        var parts = [];
        for (; el && el.nodeType === 1; el = el.parentNode) {
            var name = el.localName, i = 1;
            for (var s = el.previousElementSibling; s; s = s.previousElementSibling) if (s.localName === name) i++;
            var html = el.namespaceURI === 'http://www.w3.org/1999/xhtml';
            parts.unshift((html ? name : "*[local-name()='" + name + "']") + '[' + i + ']');
        }
        return '/' + parts.join('/');
    }

    // Does the element satisfy one identifier {type, value, regexInd}?
    function test(el, ident, attrType) {
        var type = String(ident.type).toUpperCase(), v = ident.value, rx = ident.regexInd === true;
        switch (type) {
            case 'ID': case 'NAME': case 'CLASS': case 'HREF': case 'SRC':
                return matches(el.getAttribute(lower(type)), v, rx);
            case 'URL': return matches(el.getAttribute('href'), v, rx);
            case 'TYPE': return matches(lower(el.getAttribute('type') || (el.tagName === 'BUTTON' ? 'submit' : '')), lower(v), rx);
            case 'TAGNAME': return matches(lower(el.tagName), lower(v), rx);
            case 'TEXT': return matches(ownText(el), v, rx, true);
            case 'INNERTEXT': return matches(text(el), v, rx, true);
            case 'VALUE': return matches(el.value, v, rx, true);
            case 'CONTENT': return contentOf(el, attrType).some(function (c) { return matches(c, v, rx, true); });
            case 'BROWSER': return el === document.body;
            case 'ENABLED': return String(!el.disabled) === lower(norm(v));
            case 'VISIBLE': return String(isVisible(el)) === lower(norm(v));
            case 'WIDTH': case 'HEIGHT': case 'X': case 'Y':
                return matches(String(rect(el)[lower(type)]), v, rx);
            case 'COLOR': case 'BACKGROUNDCOLOR':
                var c = getComputedStyle(el)[type === 'COLOR' ? 'color' : 'backgroundColor'];
                return rx ? matches(c, v, true) : c === toRgb(v);
            default: // any other type is read as an HTML attribute of that name
                return matches(el.getAttribute(lower(ident.type)), v, rx, true);
        }
    }

    // Elements matching every identifier of one locator group, in document order. XPATH and
    // CSSSELECTOR give the candidates; otherwise every element under the context is a candidate.
    // INDEX (1-based) picks one of the matches; tac:* action locators are skipped here.
    function find(identifiers, context, attrType, singleElement) {
        var root = context || document, candidates = null, tests = [], index = 0;
        (identifiers || []).forEach(function (ident) {
            if (!ident || ident.type == null || ident.value == null) return;
            var type = String(ident.type).toUpperCase(), found;
            if (type.indexOf('TAC:') === 0) return;
            if (type === 'INDEX') { index = parseInt(ident.value, 10) || 0; return; }
            if (type === 'XPATH' || type === 'CSSSELECTOR') {
                found = type === 'XPATH' ? xpathList(ident.value, root) : Array.prototype.slice.call(root.querySelectorAll(ident.value));
                candidates = candidates === null ? found : candidates.filter(function (e) { return found.indexOf(e) >= 0; });
            } else {
                tests.push(ident);
            }
        });
        if (candidates === null) candidates = Array.prototype.slice.call(root.getElementsByTagName('*'));
        var out = candidates.filter(function (el) {
            return !ours(el) && tests.every(function (ident) { return test(el, ident, attrType); });
        });
        if (index > 0) out = out.length >= index ? [out[index - 1]] : [];
        return singleElement && out.length > 1 ? [out[0]] : out;
    }

    // id, name, href, visible, enabled, tagname, type, xpath, class, content: the non-empty ones.
    function describe(el) {
        var tag = lower(el.tagName), type = el.getAttribute('type'), content = null;
        if (tag === 'button' || /^(button|submit|reset)$/i.test(type || '')) content = norm(text(el)) || el.value;
        else if (tag === 'img') content = el.getAttribute('src');
        else if (tag === 'textarea' || /^(text|textarea)$/i.test(type || '')) content = el.value;
        var pairs = [['id', el.id], ['name', el.getAttribute('name')], ['href', el.getAttribute('href')],
            ['visible', String(isVisible(el))], ['enabled', String(!el.disabled)], ['tagname', tag], ['type', type],
            ['xpath', absXpath(el)], ['class', el.getAttribute('class')], ['content', content]];
        return pairs.filter(function (p) { return p[1] != null && p[1] !== ''; })
            .map(function (p) { return { type: p[0], value: String(p[1]) }; });
    }
    function newElement(el) {
        return { element: el, fieldIdentifierFetchedList: describe(el), absXpath: [absXpath(el)], uniqueId: ++spy.counter };
    }

    // Highlight boxes live in one container so they can all be cleared at once.
    function highlight(el, color, label, autoClearAfter) {
        var box = document.getElementById('ktac__highlight__container');
        if (!box) {
            box = document.createElement('div');
            box.id = 'ktac__highlight__container';
            document.body.appendChild(box);
        }
        var r = rect(el), d = document.createElement('div');
        d.style.cssText = 'position:absolute;pointer-events:none;z-index:2147483646;box-sizing:border-box;border:2px solid '
            + (color || 'red') + ';left:' + r.x + 'px;top:' + r.y + 'px;width:' + r.width + 'px;height:' + r.height + 'px';
        if (label != null && label !== '') {
            var l = document.createElement('span');
            l.textContent = label;
            l.style.cssText = 'position:absolute;left:0;top:-18px;font:11px sans-serif;color:#fff;padding:1px 4px;background:' + (color || 'red');
            d.appendChild(l);
        }
        box.appendChild(d);
        if (autoClearAfter > 0) setTimeout(function () { d.remove(); }, autoClearAfter);
    }

    function fire(el, name, Ctor, init) {
        var o = { bubbles: true, cancelable: true };
        for (var k in init || {}) o[k] = init[k];
        el.dispatchEvent(new (Ctor || Event)(name, o));
    }
    function mouse(el, action) {
        if (el.scrollIntoView) el.scrollIntoView({ block: 'center' });
        if (action === 'click') el.click();
        else if (action === 'double click') { el.click(); el.click(); fire(el, 'dblclick', MouseEvent, { detail: 2 }); }
        else if (action === 'right click') fire(el, 'contextmenu', MouseEvent, { button: 2 });
        else { fire(el, 'mouseover', MouseEvent); fire(el, 'mouseenter', MouseEvent, { bubbles: false }); fire(el, 'mousemove', MouseEvent); }
    }
    function setText(el, value) {
        if (el.focus) el.focus();
        if ('value' in el && el.isContentEditable !== true) el.value = value; else el.textContent = value;
        fire(el, 'input');
        fire(el, 'change');
    }
    // <tac:option:first|last|random|N> and <tac:clear-data> (first) give an index into items, else -1.
    function optionIndex(data, size) {
        var k = lower(data).trim();
        if (k === '<tac:clear-data>' || k === '<tac:option:first>') return 0;
        if (k === '<tac:option:last>') return size - 1;
        if (k === '<tac:option:random>') return Math.floor(Math.random() * size);
        var m = /^<tac.*?(\d+)/.exec(k);
        return m ? parseInt(m[1], 10) - 1 : -1;
    }
    function selectOption(sel, data) {
        var opts = Array.prototype.slice.call(sel.options), i = optionIndex(data, opts.length), opt = opts[i];
        if (i < 0) {
            var same = function (a) { return a === data || a.trim() === data.trim() || norm(a) === norm(data); };
            opt = opts.filter(function (o) { return same(o.text); })[0] || opts.filter(function (o) { return same(o.value); })[0];
        }
        if (!opt) return err('Invalid Data', 'Provided data (' + data + ') is not found in the dropdown.');
        if (opt.disabled) return err('Element Disabled', 'The given option (' + data + ') is disabled.');
        opt.selected = true;
        fire(sel, 'input');
        fire(sel, 'change');
        return ok(null);
    }
    function selectRadio(el, data, options) {
        var group = options && options.OPTION_IDENTIFIERS ? find(options.OPTION_IDENTIFIERS, null, 'RADIO', false) : [];
        if (group.indexOf(el) < 0) group = el.name ? Array.prototype.slice.call(document.getElementsByName(el.name)) : [el];
        var i = optionIndex(data, group.length), target = i >= 0 ? group[i]
            : group.filter(function (r) { return lower(r.value) === lower(data); })[0];
        if (!target) return err('Invalid Data', 'Data (' + data + ') is not found in the radio group.');
        if (target.disabled) return err('Element Disabled', 'The radio option (' + data + ') is disabled.');
        mouse(target, 'click');
        return ok(null);
    }

    // ---- locating ----
    ktac.findElement = function (identifiers, context, type, singleElement) {
        return find(identifiers, context, type, singleElement);
    };
    ktac.findXpath = function (identifiers, context, type, singleElement) {
        return find(identifiers, context, type, singleElement).map(absXpath);
    };
    // Tries each healing identification on its own; the first that finds elements wins.
    ktac.findHealedElements = function (identifiers, context, attributeType) {
        var list = identifiers || [];
        for (var i = 0; i < list.length; i++) {
            var found = find([list[i]], context, attributeType, false);
            if (found.length) return { elements: found, healedIdentifiers: describe(found[0]) };
        }
        return { elements: [], healedIdentifiers: [] };
    };

    // ---- acting ----
    // setData(context, element, attributeType, data, {OPTION_IDENTIFIERS}): the data is a click
    // keyword, a tac keyword or the value to enter / select.
    ktac.setData = safe(function (context, el, type, data, options) {
        var d = data == null ? '' : String(data), k = lower(d).trim(), t = fieldType(type), tag = lower(el.tagName);
        var textual = tag === 'textarea' || (tag === 'input' && !/^(checkbox|radio|button|submit|reset|image|file)$/i.test(el.type))
            || el.isContentEditable === true;
        if (el.disabled) return err('Element Disabled', 'Element is disabled.');
        if (['click', 'double click', 'right click', 'mouse hover'].indexOf(k) >= 0 && !(t === 'TEXTBOX' && d !== 'CLICK')) {
            mouse(el, k);
            return ok(null);
        }
        if (t === 'CHECKBOX' || (tag === 'input' && el.type === 'checkbox')) {
            if ((k === 'check' && !el.checked) || ((k === 'uncheck' || k === '<tac:clear-data>') && el.checked) || k === 'toggle') mouse(el, 'click');
            return ok(null);
        }
        if (t === 'RADIO' || (tag === 'input' && el.type === 'radio')) return selectRadio(el, d, options);
        if (tag === 'select') return selectOption(el, d);
        if (textual) {
            setText(el, k === '<tac:clear-data>' ? '' : d);
            return ok(null);
        }
        return err('Invalid Data', 'Element of type (' + type + ') is not clicked due to invalid test data (' + d + ').');
    });
    ktac.clickElement = function (el) { mouse(el, 'click'); };
    ktac.focusElement = function (el) {
        if (el.scrollIntoView) el.scrollIntoView({ block: 'center' });
        if (el.focus) el.focus();
    };

    // ---- reading ----
    ktac.getValue = safe(function (elements, type) {
        var el = elements && elements[0], t = fieldType(type);
        if (!el) return ok(null);
        if (t === 'RADIO') {
            var on = elements.filter(function (r) { return r.checked; });
            return ok(on.length ? on[on.length - 1].value : null);
        }
        if (t === 'CHECKBOX') return ok(el.checked ? 'check' : 'uncheck');
        if (lower(el.tagName) === 'select') return ok(el.selectedIndex >= 0 ? text(el.options[el.selectedIndex]) : null);
        if (t === 'IMAGE') return ok(el.getAttribute('src'));
        if (t === 'TEXTBOX' || ((lower(el.tagName) === 'input' || lower(el.tagName) === 'textarea') && t !== 'BUTTON')) return ok(el.value);
        return ok(norm(text(el)) || el.value || '');
    });
    ktac.getText = safe(function (el) { return ok(isVisible(el) ? norm(el.innerText) : ''); });
    ktac.getElementContents = safe(function (elements) {
        var out = [];
        (elements || []).forEach(function (el) {
            var items = lower(el.tagName) === 'select' ? Array.prototype.slice.call(el.options) : [el];
            items.forEach(function (e) {
                var s = norm(text(e)) || (e.value == null ? '' : norm(e.value));
                if (s) out.push(s);
            });
        });
        return ok(out);
    });
    ktac.getOptionsLabelsAndValues = safe(function (elements, type, sourceType) {
        var t = fieldType(type), labels = sourceType === 'OPTIONSLABELS', el = elements && elements[0];
        if (t === 'RADIO') return ok((elements || []).map(function (r) { return r.value; }));
        if (!el || !el.options) return ok([]);
        return ok(Array.prototype.map.call(el.options, function (o) { return labels ? text(o) : o.value; }));
    });
    ktac.getAttributeCount = safe(function (elements) { return ok(String((elements || []).length)); });
    ktac.getAttributeClass = safe(function (el) { return ok(el.getAttribute('class')); });
    ktac.getTagName = safe(function (el) { return ok(lower(el.tagName)); });
    // Like WebElement.getAttribute: the property when it is a plain value, else the HTML attribute.
    ktac.getAttribute = safe(function (el, name) {
        var v = el[name];
        if (v == null || typeof v === 'object' || typeof v === 'function') v = el.getAttribute(name);
        if (v === false && !el.hasAttribute(name)) v = null;
        return ok(v == null ? null : String(v));
    });
    ktac.isSelected = safe(function (el) { return ok(!!(el.checked || el.selected)); });
    ktac.isEnabledJSResult = safe(function (el) { return ok(!el.disabled); });
    ktac.isDisplayed = safe(function (el) { return ok(isVisible(el)); });
    ktac.getLocation = safe(function (el) { var r = rect(el); return ok({ x: r.x, y: r.y }); });
    ktac.getRect = safe(function (el) { return ok(rect(el)); });
    ktac.getSize = safe(function (el) { var r = rect(el); return ok({ width: r.width, height: r.height }); });
    ktac.getCssValue = safe(function (el, prop) { return ok(getComputedStyle(el).getPropertyValue(prop)); });
    // Returns the computed style as a plain string; a colour is given as #rrggbb when the
    // expected value is written that way.
    ktac.getElementStyle = function (el, style, expected) {
        var v = getComputedStyle(el).getPropertyValue(style);
        var m = /^rgba?\((\d+),\s*(\d+),\s*(\d+)/.exec(v);
        if (m && /^#[0-9a-f]{6}$/i.test(String(expected || '').trim())) {
            v = '#' + m.slice(1, 4).map(function (n) { return ('0' + parseInt(n, 10).toString(16)).slice(-2); }).join('');
        }
        return v;
    };
    ktac.getBrowserContents = safe(function (options, sourceType) {
        var body = document.body, html = document.documentElement, o = options || {};
        if (sourceType === 'STYLE' || sourceType === 'CUSTOM') return ok(getComputedStyle(body).getPropertyValue(o.style));
        if (sourceType === 'ATTRIBUTE') return ok(o.attribute === 'title' ? document.title : (body.getAttribute(o.attribute) || html.getAttribute(o.attribute)));
        if (sourceType === 'CLASS') return ok(body.getAttribute('class'));
        return ok(body.innerText);
    });

    // ---- page sync: true while the page is still busy ----
    function busy(skipAngular) {
        if (document.readyState !== 'complete') return true;
        if (window.jQuery && window.jQuery.active > 0) return true;
        if (!skipAngular && window.getAllAngularTestabilities) {
            try { return window.getAllAngularTestabilities().some(function (t) { return !t.isStable(); }); } catch (e) { return false; }
        }
        return false;
    }
    ktac.waitForPageLoad = function () { return busy(false); };
    ktac.waitForPageLoadSkipAngular = function () { return busy(true); };

    // ---- highlighting ----
    ktac.highlightElement = function (el, autoClearAfter, color, label) { highlight(el, color, label, autoClearAfter); };
    ktac.clearHighlight = function () {
        var box = document.getElementById('ktac__highlight__container');
        if (box) box.remove();
    };

    // ---- object spy ----
    // One result per attribute {attributeId, attributeType, groupsCount, groups: [{groupNum,
    // elementsCount}], elements, fieldIdentifierFetchedList}; matched elements go into "used".
    function spyResults(context, attributes, returnElements, doHighlight, used) {
        return (attributes || []).map(function (a) {
            var groups = [], first = [];
            (a.fieldIdentifierList || []).forEach(function (group, i) {
                var els = find(group, context, a.attributeType, false);
                groups.push({ groupNum: i, elementsCount: els.length });
                if (!first.length) first = els;
            });
            first.forEach(function (el) {
                if (used) used.push(el);
                if (doHighlight) highlight(el, 'green', a.label);
            });
            return { attributeId: a.attributeId, attributeType: a.attributeType, groupsCount: groups.length, groups: groups,
                elements: returnElements ? first : [], fieldIdentifierFetchedList: first.length ? describe(first[0]) : [] };
        });
    }
    function spyCandidates(root, selectors) {
        var all = [];
        selectors.forEach(function (s) {
            try {
                Array.prototype.forEach.call(root.querySelectorAll(String(s).trim()), function (e) { if (all.indexOf(e) < 0 && !ours(e)) all.push(e); });
            } catch (e) { /* not a valid selector */ }
        });
        return all.sort(function (a, b) { return a.compareDocumentPosition(b) & Node.DOCUMENT_POSITION_FOLLOWING ? -1 : 1; });
    }
    ktac.spyHighlightElements = function (context, attributes, returnElements) {
        return spyResults(context, attributes, returnElements, true, null);
    };
    // Scans the page in batches of SPY_BATCH; the caller passes endIndex/spyCountIndex back.
    ktac.spyFindAllElements = function (context, attributes, cssSelectors, filterOnly, doHighlight, endIndex, spyCountIndex) {
        var root = context || document, used = [];
        var all = spyCandidates(root, (filterOnly ? [] : SPY_TAGS).concat(cssSelectors || []));
        var existing = spyResults(context, attributes, true, doHighlight && endIndex === 0, used);
        spy.counter = spyCountIndex || 0;
        var end = Math.min(endIndex + SPY_BATCH, all.length);
        var added = all.slice(endIndex, end).filter(function (e) { return used.indexOf(e) < 0; }).map(function (e) {
            var n = newElement(e);
            if (doHighlight && isVisible(e)) highlight(e, 'blue', String(n.uniqueId));
            return n;
        });
        return { existingAttributes: endIndex === 0 ? existing : [], added: added, spyFindAllInProgress: end < all.length,
            spyLastFoundElementsSize: all.length, endIndex: end, spyCountIndex: spy.counter };
    };
    // Compares the page with elements already known (by their xpath identifier).
    ktac.stopSpyAndReconcile = function (attributes, previous, fetched) {
        var used = [], known = [], removed = [];
        var existing = spyResults(null, attributes, true, false, used);
        (previous || []).concat(fetched || []).forEach(function (item) {
            var xp = (item.fieldIdentifierList || []).filter(function (f) { return lower(f.type) === 'xpath'; })[0];
            var el = null;
            try { el = xp ? xpathList(xp.value, document)[0] : null; } catch (e) { el = null; }
            if (el) known.push(el); else removed.push(item);
        });
        var added = spyCandidates(document, SPY_TAGS).filter(function (e) {
            return used.indexOf(e) < 0 && known.indexOf(e) < 0;
        }).map(newElement);
        return { existingAttributes: existing, added: added, removed: removed };
    };
    // Highlights what the attribute's first group finds, numbered; returns [count, 1-based index
    // of the given spy element among them, 0 when absent].
    ktac.spyElementCountandIndex = function (spyElements, attributes) {
        var a = (attributes || [])[0] || {}, group = (a.fieldIdentifierList || [])[0] || [];
        var found = find(group, null, a.attributeType, false);
        var own = ((spyElements || [])[0] || {}).fieldIdentifierList || [];
        var xp = own.filter(function (f) { return lower(f.type) === 'xpath'; })[0], el = null;
        try { el = xp ? xpathList(xp.value, document)[0] : null; } catch (e) { el = null; }
        found.forEach(function (e, i) { highlight(e, 'red', String(i + 1)); });
        return [String(found.length), String(found.indexOf(el) + 1)];
    };
    // Records the elements the user clicks or changes until clearEvent() is called.
    ktac.startSpyElements = function () {
        if (spy.listeners) return;
        function record(kind) {
            return function (ev) {
                var el = ev.target;
                if (!el || el.nodeType !== 1 || ours(el)) return;
                var known = spy.elements.filter(function (n) { return n.element === el; })[0];
                if (!known) { known = newElement(el); spy.elements.push(known); }
                spy.actions.push({ action: kind, uniqueId: known.uniqueId, xpath: absXpath(el),
                    value: 'value' in el ? String(el.value) : null, time: Date.now() });
            };
        }
        spy.listeners = { click: record('click'), change: record('change') };
        for (var k in spy.listeners) document.addEventListener(k, spy.listeners[k], true);
    };
    ktac.stopSpyElements = function () {
        return { actions: spy.actions.slice(), elements: spy.elements.slice() };
    };
    ktac.clearEvent = function () {
        for (var k in spy.listeners || {}) document.removeEventListener(k, spy.listeners[k], true);
        spy.listeners = null;
        spy.actions = [];
    };
    ktac.clearElement = function () { spy.elements = []; };

    return ktac;
})();
}
